package game.socket;

import static org.junit.Assert.*;

import adapter.AdaTask;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpDownloaderTest {
    @BeforeClass
    public static void start() {
        AdaTask.start();
    }

    @AfterClass
    public static void stop() {
        AdaTask.stop();
    }

    /** Serves one raw HTTP answer that announces `announced` bytes and sends `body`. */
    static int serveOnce(final int announced, final String body) throws Exception {
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                s.getInputStream().read(new byte[4096]);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + announced + "\r\n\r\n" + body).getBytes());
                out.flush();
                ss.close();
            } catch (Exception e) {
            }
        }).start();
        return ss.getLocalPort();
    }

    static int await() throws Exception {
        for (int i = 0; i < 500 && HttpDownloader.getState() < HttpDownloader.STATE_FAILED; i++)
            Thread.sleep(10);
        return HttpDownloader.getState();
    }

    @Test
    public void downloadsWithProgress() throws Exception {
        int port = serveOnce(5, "hello");
        HttpDownloader.download("http://127.0.0.1:" + port + "/f", "x=1", false);
        assertEquals(HttpDownloader.STATE_SUCCESS, await());
        assertEquals("hello", new String(HttpDownloader.getData()));
        assertEquals(5, HttpDownloader.getTotal());
        assertEquals(5, HttpDownloader.getDownloaded());
    }

    @Test
    public void streamEndingEarlyFails() throws Exception {
        int port = serveOnce(50, "short");
        HttpDownloader.download("http://127.0.0.1:" + port + "/f", null, true);
        assertEquals(HttpDownloader.STATE_FAILED, await());
        assertNull(HttpDownloader.getData());
    }
}
