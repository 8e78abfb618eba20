package com.bradedex.xz_cidao.tool;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

/** Opens the app's HTTP connections. */
public class HttpUtils {

    /** Called once the user agreed to the terms; connections need no set-up beyond the JDK's. */
    public static void init(Context context) {
    }

    public static HttpURLConnection openConnection(String url) throws IOException, URISyntaxException {
        return (HttpURLConnection) new URI(url).toURL().openConnection();
    }
}
