/*
 * Opens a login page through a script function and checks that the token the page passes to
 * window.GsJavaAPI reaches the scripts. It uses a local HTTP server and plain JUnit, without
 * Robolectric.
 */
package game;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;

public class GameLoginTest {
    @Test
    public void loginPageHandsItsTokenToTheScripts() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The page calls window.GsJavaAPI('token42') as soon as it loads, so no user step is
            // needed.
            byte[] page = "<html><body onload=\"window.GsJavaAPI('token42')\">login</body></html>".getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            ScriptCalls game = new ScriptCalls();
            game.call(375104363, "http://127.0.0.1:" + server.getAddress().getPort() + "/index.html");
            // Waits up to 3000 rounds of 10 ms, about thirty seconds, for the state to reach 2.
            // The token is then element 0 of the result array.
            for (int i = 0; i < 3000 && game.call(-2124248795).getNum() < 2; i++)
                Thread.sleep(10);
            assertEquals(2, game.call(-2124248795).getNum());
            assertEquals("token42", game.call(-1851145297).getAry().get(0).toString());
        } finally {
            server.stop(0);
        }
    }
}
