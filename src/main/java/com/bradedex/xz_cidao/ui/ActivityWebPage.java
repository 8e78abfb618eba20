/*
 * Shows a web page in a WebView, taking its URL and toolbar title from intent extras and adding
 * the user's index as a user_id query parameter. The nested client fetches GET requests over http
 * or https itself through HttpUtils and hands the responses to the WebView. It warns when a
 * finished page's host differs from the launch URL's host, and shows a dialog on load errors. When
 * the bridge extra is "v1", it also wires two bridge calls that store and restore a value in
 * AppPreferences. Leaving by the up arrow or back key returns the card tag and item type it was
 * launched with, as result code 6.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.SyncManagerHolder;

@SuppressLint("SetJavaScriptEnabled")
public class ActivityWebPage extends AppCompatActivity {
    /**
     * After onCreate this holds the launch URL with user_id appended; onPageFinished compares
     * hosts against it.
     */
    private String surveyUrl;
    private String toolbarTitle;
    private String jsBridgeVersion;
    private String cardTag;
    private int cardItemType;
    private WebView webView;
    private JsBridgeWebViewClient webViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        // Without a URL there is nothing to show, so the activity closes before any views are set
        // up.
        surveyUrl = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL");
        if (TextUtils.isEmpty(surveyUrl))
        {
            finish();
            return;
        }
        String accountIdStr = String.valueOf(SyncManagerHolder.getInstance().getUserIndex());
        Uri.Builder uriBuilder = Uri.parse(surveyUrl).buildUpon();
        uriBuilder.appendQueryParameter("user_id",accountIdStr);
        surveyUrl = uriBuilder.build().toString();

        toolbarTitle = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE");
        jsBridgeVersion = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_WEBVIEW_HAS_JSBRIDGE");
        cardTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
        // Tag and item type are only echoed back by sendResult; 0 is used when the item type extra
        // is missing.
        cardItemType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0);
        initWebView();
    }

    @Override
    protected void onDestroy() {
        // The WebView's children are removed and the view destroyed before super.onDestroy; the
        // null check covers the early finish in onCreate, where initWebView never ran.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Takes the second ';'-separated piece and returns what follows its first '='; for example
     * "text/html; charset=utf-8" gives "utf-8". A type with no parameters, or one without '=',
     * gives null.
     */
    private String getCharset(String contentType) {
        if (contentType == null)
            return null;
        String[] params = contentType.split(";");
        if (params.length <= 1)
            return null;
        String charsetParam = params[1];

        if (!charsetParam.contains("="))
            return null;

        return charsetParam.substring(charsetParam.indexOf("=")+1);
    }

    /**
     * Returns the text before the first ';', untrimmed; for example "text/html; charset=utf-8"
     * gives "text/html", and "text/plain" comes back whole.
     */
    private String getMimeType(String contentType)
    {
        if (contentType == null)
            return null;
        String[] params = contentType.split(";");
        return params[0];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The result is set before finish so the caller receives it.
                sendResult();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initWebView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(toolbarTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        webView = (WebView) findViewById(R.id.webPage_WebView);
        webViewClient = new JsWebViewClient(webView);
        webView.setWebViewClient(webViewClient);
        // After onCreate's check this is true, so JavaScript and DOM storage are enabled before
        // the URL loads.
        if (!TextUtils.isEmpty(surveyUrl)) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);//允许js 交互
            webSettings.setDomStorageEnabled(true);
            webView.loadUrl(surveyUrl);

        }
    }

    /**
     * Extends the bridge client so that bridge setup, request interception and page checks all
     * live in one client bound to this activity.
     */
    class JsWebViewClient extends JsBridgeWebViewClient {
            public JsWebViewClient(WebView webView) {
                super(webView);
                // Bridge calls are registered only when the extra is exactly "v1"; any other value
                // leaves the page without them.
                if (!TextUtils.isEmpty(jsBridgeVersion)){
                    if ("v1".equals(jsBridgeVersion)){
                        registerFunc("pushEnableBtn", new JsHandler() {
                            @Override
                            public void handle(Object data, JsCallback callback) {
                                // The page pushes a value that is saved as a string and restored
                                // on the next visit.
                                String breakViewSet = data.toString();
                                AppPreferences.setBreakViewSet(breakViewSet);
                            }
                        });

                        try {
                            // If a value was saved before, it is parsed as JSON and sent to the
                            // page through getEnableBtn; a saved value that is not valid JSON is
                            // caught below and the call is skipped.
                            String data = AppPreferences.getBreakViewSet();
                            if (data.length() != 0) {
                                callJs("getEnableBtn", new JSONObject(data), new JsCallback() {
                                    @Override
                                    public void onResult(Object data) {

                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            /**
             * Both string-URL overrides pass straight to the parent's handling.
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String scheme = request.getUrl().getScheme().trim();
            String method = request.getMethod();
            String stringUrl = request.getUrl().toString();
            // Only GET over http or https is fetched here; other schemes or methods, such as a
            // POST, go to the parent's handling.
            if ((scheme.equalsIgnoreCase("http") ||
                    scheme.equalsIgnoreCase("https")) &&
                    method.equalsIgnoreCase("get")) {
                HttpURLConnection conn = null;
                try {
                    conn = HttpUtils.openConnection(stringUrl);
                    // With no connection, the WebView falls back to loading the request itself.
                    if (conn == null)
                        return super.shouldInterceptRequest(view, request);

                    String contentType = conn.getContentType();
                    String mimeType = getMimeType(contentType);
                    String encoding = getCharset(contentType);
                    int responseCode = conn.getResponseCode();
                    String responseMessage = conn.getResponseMessage();
                    Set<String> headerKeys = conn.getHeaderFields().keySet();
                    Map<String, String> headers = new HashMap<>();

                    // A response without a content type cannot build a WebResourceResponse, so the
                    // connection is closed and the request is handed back.
                    if (TextUtils.isEmpty(mimeType)) {
                        conn.disconnect();
                        return super.shouldInterceptRequest(view, request);
                    }

                    // The connection stays open on success because the WebView reads this stream
                    // after the method returns.
                    WebResourceResponse response = new WebResourceResponse(mimeType, encoding, conn.getInputStream());
                    // A status code outside 100–599 or an empty reason phrase makes this throw
                    // IllegalArgumentException, which is caught below.
                    response.setStatusCodeAndReasonPhrase(responseCode, responseMessage);

                    // Copies each response header under its own name so the page sees the server's
                    // headers.
                    for (String key : headerKeys) {
                        headers.put(key, conn.getHeaderField(key));
                    }
                    response.setResponseHeaders(headers);

                    return response;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // After an I/O failure the connection is closed and the request falls through
                    // to the parent's handling.
                    if (conn != null)
                        conn.disconnect();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    if (conn != null)
                        conn.disconnect();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            // Every path that did not return a response ends here, so the WebView loads the
            // request itself.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
                // Any finished page whose host differs from the launch URL's host, a redirect
                // included, shows a warning dialog; TextUtils.equals treats two null hosts as
                // equal.
                String host = Uri.parse(url).getHost();
                String publicHost = Uri.parse(surveyUrl).getHost();

                if (!TextUtils.equals(host, publicHost)) {
                    DialogUtils.showMessage("网页访问被干扰，请稍后重试", "", true, ActivityWebPage.this);
                }
                super.onPageFinished(view, url);
            }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A dialog appears for each reported error, so a page with several failing loads
                // may show several.
                DialogUtils.showMessage("网页加载失败，请稍后重试", "", true, ActivityWebPage.this);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

    /**
     * Hands back the tag and item type received at launch so the caller can tell which card opened
     * this page.
     */
    protected void sendResult() {
        Intent intent = new Intent();
        intent.putExtra(
                "com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE",
                cardItemType);
        intent.putExtra(
                "com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG",
                cardTag);
        setResult(6, intent);
    }

    @Override
    public void onBackPressed() {
        // The result is set before the back press finishes the activity, so the caller gets the
        // same data as with the up arrow.
        sendResult();
        super.onBackPressed();
    }
}
