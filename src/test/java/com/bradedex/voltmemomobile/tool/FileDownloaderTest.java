/*
 * Runs FileDownloader against an in-process JDK HTTP server on a free loopback port. One context
 * serves a fixed body and another stores whatever body is sent to it. startServer runs before each
 * test and stopServer after it, so every test gets a fresh server and port. The tests cover the
 * parameter encoding, a download followed by an upload of the same file, and the error code
 * NetworkUtils keeps after a failed download.
 */
package com.bradedex.voltmemomobile.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private HttpServer server;
    private String base;
    /**
     * Written by the upload handler on the server's thread and read by the test once upload
     * returns.
     */
    private byte[] uploaded;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port, so base can only be built from
        // getAddress after the server is created.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body's length is sent in advance, so the client receives exactly the 8 bytes of
        // cbk-data.
        server.createContext("/files/book.dat", exchange -> {
            byte[] body = "cbk-data".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A context path is matched as a prefix, so /put/book.dat and any other path under /put/
        // reach this handler.
        server.createContext("/put/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                uploaded = buf.toByteArray();
            }
            // A length of -1 sends headers with no body, and close then ends the exchange, since
            // no response stream was opened.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void encodedParameterDecodesToTheOriginalText() {
        String text = "日本語 a+b=c&d/?";
        // The result is expected to be plain Base64 of the UTF-8 bytes, so the space, the
        // URL-significant characters + = & / ? and the non-ASCII text all decode back exactly.
        String sent = FileDownloader.encode(text);
        assertEquals(text, new String(Base64.getDecoder().decode(sent), StandardCharsets.UTF_8));
        // A null argument encodes to the empty string rather than failing.
        assertEquals("", FileDownloader.encode(null));
    }

    @Test
    public void downloadWritesTheFileAndUploadSendsIt() throws Exception {
        // The sub directory does not exist yet, so a successful download has to create the parent
        // directories of the target.
        File target = new File(Files.createTempDirectory("dl").toFile(), "sub/book.dat");
        assertTrue(FileDownloader.download(base + "/files/book.dat", target.getPath()));
        assertEquals("cbk-data", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        // The upload reads the file the download just wrote, so matching bytes on the server
        // confirm both directions in one pass.
        assertTrue(FileDownloader.upload(base + "/put/book.dat", target.getPath()));
        assertArrayEquals("cbk-data".getBytes(StandardCharsets.UTF_8), uploaded);
    }

    @Test
    public void failuresLeaveTheCodeTheSyncRetriesOn() throws Exception {
        String path = Files.createTempDirectory("dl").toString() + "/missing.dat";

        // No context matches /files/missing.dat, so the server answers 404 and the HTTP status
        // becomes the last error code.
        assertFalse(FileDownloader.download(base + "/files/missing.dat", path));
        assertEquals(404, NetworkUtils.getLastErrorCode());

        server.stop(0);
        // With the server stopped the connection itself fails, so the last error code is 23 rather
        // than an HTTP status, and no partial file may remain at the target path.
        assertFalse(FileDownloader.download(base + "/files/book.dat", path));
        assertEquals(23, NetworkUtils.getLastErrorCode());
        assertFalse(new File(path).exists());
    }
}
