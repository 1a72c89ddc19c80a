/*
 * Tests AdaHTTP against an HttpServer in the same process, on a free loopback port. /echo answers
 * with the method, query and body, and /notify releases a latch. AdaTask runs for the whole class,
 * and the tests poll getState, treating State_Fail and any higher state as finished.
 */
package adapter;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import core.HttpCallback;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AdaHTTPTest {
    static HttpServer server;
    static String base;
    static final CountDownLatch notified = new CountDownLatch(1);

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base records the port actually chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(body);
            // Method, query and body are joined by spaces. A GET without a body therefore ends in
            // a space, and a request without a query shows null.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + body).getBytes("utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.createContext("/notify", ex -> {
            notified.countDown();
            ex.sendResponseHeaders(200, 0);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // AdaTask is started once here and stopped in stop, around all tests of the class.
        AdaTask.start();
    }

    @AfterClass
    public static void stop() {
        AdaTask.stop();
        server.stop(0);
    }

    static String await(AdaHTTP http) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds. Content is read only on
        // State_Success; otherwise the result is null.
        for (int i = 0; i < 500 && http.getState() < AdaHTTP.State_Fail; i++)
            Thread.sleep(10);
        return http.getState() == AdaHTTP.State_Success ? new String(http.getContent(), "utf-8") : null;
    }

    @Test
    public void getAndPostReachTheServer() throws Exception {
        AdaHTTP get = new AdaHTTP(base + "/echo?a=1");
        // For GET the request string is added to the url's own query, so a=1 plus b=2 becomes
        // a=1&b=2.
        get.setRequest("b=2", false);
        assertEquals("GET a=1&b=2 ", await(get));
        // After a finished download the two size counters agree.
        assertEquals(get.getCSize(), get.getRSize());

        AdaHTTP post = new AdaHTTP(base + "/echo");
        post.setRequest("b=2", true);
        assertEquals("POST null b=2", await(post));
        // When the object is reused, await can still see the previous finished result. The loop
        // therefore waits until the echo changes before the assertion.
        post.setRequest("c=3", true);
        for (int i = 0; i < 300 && "POST null b=2".equals(await(post)); i++)
            Thread.sleep(10);
        assertEquals("POST null c=3", await(post));
        // A new GET request replaces b=2 instead of being appended after it, which gives a=1&c=3.
        get.setRequest("c=3", false);
        for (int i = 0; i < 300 && "GET a=1&b=2 ".equals(await(get)); i++)
            Thread.sleep(10);
        assertEquals("GET a=1&c=3 ", await(get));

        AdaHTTP bytes = new AdaHTTP(base + "/echo");
        // The byte-array form sends q=3 as the query and the bytes as the POST body.
        bytes.setRequest("q=3", "data".getBytes());
        assertEquals("POST q=3 data", await(bytes));
    }

    @Test
    public void missingPageFails() throws Exception {
        AdaHTTP get = new AdaHTTP(base + "/nothing");
        get.setRequest(null, false);
        // No context matches /nothing, so the server answers 404 and AdaHTTP ends in State_Fail
        // with no content.
        assertNull(await(get));
        assertEquals(AdaHTTP.State_Fail, get.getState());
    }

    @Test
    public void downloadAndNotify() throws Exception {
        final byte[][] got = new byte[1][];
        final CountDownLatch done = new CountDownLatch(1);
        // httpDownload reports through the callback, so the test waits on a latch instead of
        // polling getState.
        AdaHTTP.httpDownload(base + "/echo", new HttpCallback() {
            public void onProgress(int r, int c) {
            }

            public void onSuccess(byte[] data) {
                got[0] = data;
                done.countDown();
            }

            public void onFail() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // A plain GET with no query echoes as "GET null ".
        assertEquals("GET null ", new String(got[0], "utf-8"));

        // The only sign of this call is the /notify handler counting down the static latch
        // notified.
        AdaHTTP.httpNotify(base + "/notify");
        assertTrue(notified.await(5, TimeUnit.SECONDS));
    }
}
