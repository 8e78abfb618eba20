/*
 * Moves single files between a URL and a local path with HttpURLConnection, recording any failure
 * in NetworkUtils instead of throwing. download() and put() do the work; the public methods wrap
 * them, and checkMd5 and checkSha1 add a hex digest comparison computed by hash(). Every transfer
 * first checks the shared cancelled flag. abort() sets it from any thread and it stays set until
 * clear(), so each call after an abort fails with code 84.
 */
package com.bradedex.voltmemomobile.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Downloads and uploads files over HTTP, encodes request parameters, and holds the abort flag that
 * the sync checks between its steps. Failures are left in NetworkUtils: the HTTP status (404 when
 * the file is missing), 23 for a network error so the caller retries, 84 when aborted.
 */
public class FileDownloader {

    /**
     * volatile, so an abort set on one thread is seen by a transfer running on another without
     * locking.
     */
    private static volatile boolean cancelled = false;

    public static boolean isCancelled() {
        return cancelled;
    }

    public static void abort() {
        cancelled = true;
    }

    /** Ends an abort once the sync has reported, so later transfers run again. */
    public static void clear() {
        cancelled = false;
    }

    /** Parameters are sent as Base64 of their UTF-8 bytes; the server decodes them the same way. */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        // Example: "ab" gives the UTF-8 bytes 0x61 0x62 and encodes to "YWI="; null becomes the
        // empty string rather than an encoded value.
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean download(String url, String localPath) {
        return download(url, localPath, null) != null;
    }

    /** Downloads like download(), and checks the file against the server's Content-MD5 (hex) if sent. */
    public static boolean checkMd5(String url, String localPath) {
        String[] md5 = new String[1];
        File file = download(url, localPath, md5);
        if (file == null) {
            return false;
        }
        // With no Content-MD5 header the file is accepted unchecked. hash() returns "" on a read
        // error, which never equals a sent digest, so that case counts as a mismatch with code 23.
        if (md5[0] != null && !md5[0].equalsIgnoreCase(hash("MD5", file))) {
            NetworkUtils.setError("md5 mismatch", 23);
            return false;
        }
        return true;
    }

    /** Uploads like upload(); a reply body, when there is one, must be the file's SHA-1 in hex. */
    public static boolean checkSha1(String url, String localPath) {
        String reply = put(url, localPath);
        if (reply == null) {
            return false;
        }
        // A blank reply is accepted; whitespace around the digest is ignored and letter case does
        // not matter.
        if (!reply.trim().isEmpty() && !reply.trim().equalsIgnoreCase(hash("SHA-1", new File(localPath)))) {
            NetworkUtils.setError("sha1 mismatch", 23);
            return false;
        }
        return true;
    }

    public static boolean upload(String url, String localPath) {
        return put(url, localPath) != null;
    }

    private static File download(String url, String localPath, String[] md5) {
        // The flag is checked only before the connection is made; an abort during a running copy
        // does not stop that copy.
        if (cancelled) {
            NetworkUtils.setError("User Abort", 84);
            return null;
        }
        HttpURLConnection conn = null;
        File file = new File(localPath);
        boolean writing = false;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Only 200 counts as success; any other status, e.g. 404, becomes the error code
            // itself.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                NetworkUtils.setError("HTTP " + status + " " + url, status);
                return null;
            }
            if (md5 != null) {
                md5[0] = conn.getHeaderField("Content-MD5");
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // writing turns true only once both streams are open. A failure before that point
            // leaves any existing file at localPath untouched, while a failure during the copy
            // deletes the partly written file.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                writing = true;
                copy(in, out);
            }
            return file;
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            NetworkUtils.setError(String.valueOf(e.getMessage()), 23);
            return null;
        } finally {
            // The connection is released on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String put(String url, String localPath) {
        if (cancelled) {
            NetworkUtils.setError("User Abort", 84);
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            // The body is streamed first; getResponseCode afterwards completes the request and
            // reads the status.
            conn.setRequestMethod("PUT");
            try (InputStream in = new FileInputStream(localPath); OutputStream out = conn.getOutputStream()) {
                copy(in, out);
            }
            int status = conn.getResponseCode();
            // Any 2xx counts as success here, e.g. 201 or 204, unlike download(), which needs
            // exactly 200.
            if (status / 100 != 2) {
                NetworkUtils.setError("HTTP " + status + " " + url, status);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(in, body);
                // The whole reply body is buffered in memory and decoded as UTF-8; an empty body
                // gives "", which callers treat as success.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            NetworkUtils.setError(String.valueOf(e.getMessage()), 23);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    private static String hash(String algorithm, File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two lowercase digits; Formatter treats a negative byte as
                // unsigned, so -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
