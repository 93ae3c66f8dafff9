/*
 * Checks the activity's file download and the URLRequest handle calls against a local JDK
 * HttpServer. Before each test, startServer registers four handlers (echo, fixed file, redirect to
 * another host name, cut-off chunked body), starts the server on a free port and then launches the
 * main activity; stopServer shuts the server down afterwards. Requests run off the test thread, so
 * results are polled with waitFor. A URLRequest handle goes through connect, open, optional
 * headers, send, reading results and close.
 */
package com.wellevex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private HttpServer server;
    private String base;
    private WelbeLioActivityGoogleplay activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, read back below; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the method, the X-Test header and the body it was sent.
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A request without X-Test echoes "null" for it, and an empty body leaves a trailing
            // space, as in "GET one ".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // 201 instead of 200 shows the code passed through is the server's own.
            exchange.sendResponseHeaders(201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // The trailing slash makes this context match every path under /files/.
        server.createContext("/files/", exchange -> {
            byte[] reply = "file content".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // Sends a redirect to the same server under another host name.
        server.createContext("/away", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/echo");
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // Sends part of a chunked body, then drops the connection.
        server.createContext("/cut", exchange -> {
            // A length of 0 starts a chunked body; the throw ends the exchange before the final
            // chunk, so the client sees a broken body.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("partial".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IllegalStateException("connection dropped");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The activity is launched after the server is running, so each test can use both at once.
        activity = AppLauncher.launch();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    /**
     * Polls every 10 ms up to 500 times, returning the first value that is not null and not equal
     * to pending; if none arrives, the last value read is returned for the assertion to judge.
     */
    private static <T> T waitFor(Callable<T> value, T pending) throws Exception {
        for (int i = 0; i < 500; i++) {
            T current = value.call();
            if (current != null && !current.equals(pending)) {
                return current;
            }
            Thread.sleep(10);
        }
        return value.call();
    }

    @Test
    public void downloadFileCachesUnderItsId() throws Exception {
        activity.downloadFile(base + "/files/pic.png", "pic");
        String path = waitFor(() -> activity.mFiles.get("pic"), null);
        // The file is saved in the cache folder under its id plus the URL's extension: "pic" and
        // ".png" give pic.png.
        assertEquals(new File(activity.getCacheDir(), "pic.png").getAbsolutePath(), path);
        assertEquals("file content", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void requestsReturnCodeHeadersAndContent() throws Exception {
        int get = URLRequest.jniConnect(base, 0);
        // Opening a request returns the same handle it was given.
        assertEquals(get, URLRequest.jniOpenRequest(get, "GET", "/echo"));
        assertEquals(1, URLRequest.jniAddRequestHeaders(get, "X-Test", "one"));
        // A null body sends a GET with no content.
        URLRequest.jniSendRequest(get, null);
        assertEquals(201, (int) waitFor(() -> URLRequest.jniGetResultResponseCode(get), -1));
        // The JDK server spells the header X-reply, and the binding lists headers as name:value
        // lines with no space.
        assertTrue(URLRequest.jniGetResultHeaders(get).contains("X-reply:yes\n"));
        assertArrayEquals("GET one ".getBytes(StandardCharsets.UTF_8), URLRequest.jniGetResultContent(get));
        URLRequest.jniCloseRequest(get);
        // After close, the handle's response code reads as 400.
        assertEquals(400, URLRequest.jniGetResultResponseCode(get));

        // The path can be part of the connect URL, with an empty path given to open.
        int post = URLRequest.jniConnect(base + "/echo", 0);
        URLRequest.jniOpenRequest(post, "POST", "");
        URLRequest.jniAddRequestHeaders(post, "X-Test", "two");
        URLRequest.jniSendRequest(post, "payload".getBytes(StandardCharsets.UTF_8));
        assertEquals(201, (int) waitFor(() -> URLRequest.jniGetResultResponseCode(post), -1));
        assertArrayEquals("POST two payload".getBytes(StandardCharsets.UTF_8), URLRequest.jniGetResultContent(post));

        int closedPort;
        // The socket is closed on leaving the block, so nothing listens on that port and the
        // connection is refused, reported as 500.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        int refused = URLRequest.jniConnect("http://127.0.0.1:" + closedPort, 0);
        URLRequest.jniOpenRequest(refused, "GET", "/echo");
        URLRequest.jniSendRequest(refused, null);
        assertEquals(500, (int) waitFor(() -> URLRequest.jniGetResultResponseCode(refused), -1));
    }

    @Test
    public void requestsRedirectedToAnotherHostOrCutOffFail() throws Exception {
        for (String path : new String[] {"/away", "/cut"}) {
            int request = URLRequest.jniConnect(base, 0);
            URLRequest.jniOpenRequest(request, "GET", path);
            URLRequest.jniSendRequest(request, null);
            // Both a redirect to another host and a cut-off body end with 500 and no content.
            assertEquals(path, 500, (int) waitFor(() -> URLRequest.jniGetResultResponseCode(request), -1));
            assertNull(path, URLRequest.jniGetResultContent(request));
        }
    }

    @Test
    public void downloadsLandInTheCacheFolder() throws Exception {
        int handle = URLRequest.jniDownloadFile(base + "/files/data.bin", "data.bin");
        // The download status reads 0 until it finishes, then the HTTP code.
        assertEquals(200, (int) waitFor(() -> URLRequest.jniDownloadGetStatus(handle), 0));
        String path = URLRequest.jniDownloadGetPath(handle);
        // The folder path ends with a separator, so the file name is appended directly.
        assertEquals(URLRequest.jniDownloadGetFolderPath() + "data.bin", path);
        assertEquals("file content", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // The path is given out once; reading it again returns "".
        assertEquals("", URLRequest.jniDownloadGetPath(handle));

        int bad = URLRequest.jniDownloadFile("not a url", "bad.bin");
        // A URL that cannot be parsed ends the download with status 400, and the folder path is
        // still available.
        assertEquals(400, (int) waitFor(() -> URLRequest.jniDownloadGetStatus(bad), 0));
        assertNotNull(URLRequest.jniDownloadGetFolderPath());
    }
}
