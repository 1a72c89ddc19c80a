/*
 * Drives the game's script extension through ScriptCalls, calling each script function by the hash
 * of its name, and checks the results against the Android shadows, a local HTTP server or a local
 * socket peer. Each test gets a fresh Robolectric activity, an AdaIO initialised over it and a
 * running AdaTask, which tearDown stops again. Many functions finish on another thread, so tests
 * poll a status function in short sleeps before asserting. Some of them also idle the main looper
 * so that work posted to it runs. The function numbers are only hashes; the test names and
 * assertions show what each function is expected to do.
 */
package game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaIO;
import adapter.AdaTask;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import common.ScriptObj;
import core.HashMap;
import core.ObjVector;
import game.socket.EncryptedSocket;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import platform.Platform;

@RunWith(RobolectricTestRunner.class)
public class GameExtendTest {
    Activity activity;
    ScriptCalls game;

    @Before
    public void setUp() throws Exception {
        // External storage is marked mounted before AdaIO.initialize sees the activity, so AdaIO
        // starts with storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdaIO.initialize(activity);
        // AdaTask is started for every test and stopped in tearDown, so no task thread outlives
        // the test that started it.
        AdaTask.start();
        // Each ScriptCalls creates its own extension instance. State held statically still carries
        // across instances, as the id check below shows.
        game = new ScriptCalls();
    }

    @After
    public void tearDown() {
        AdaTask.stop();
    }

    /**
     * Builds an in-memory zip with one entry, name, holding text as UTF-8. Closing the
     * ZipOutputStream at the end of the try block writes the zip's closing records before the
     * bytes are taken.
     */
    static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(text.getBytes("UTF-8"));
        }
        return out.toByteArray();
    }

    @Test
    public void gameExtendBridgesThePlatform() throws Exception {
        // The Platform is built with a listener that does nothing. The calls below reach it
        // through Platform._this, whose enableHandler is switched off first.
        new Platform(activity, action -> { });
        Platform._this.enableHandler = false;
        // This function forwards an action name and its argument array to the platform. Afterwards
        // the status function on the next line reads 2.
        game.call(-65120089, "SetPayUrl", new Object[] {"http://127.0.0.1/pay"});
        assertEquals(2, game.call(-1626702538).getNum());
        // Forwarding GetPackVersion with no arguments leaves the answer where another function can
        // read it: element 1 of the returned array is the pack version string.
        game.call(-65120089, "GetPackVersion", new Object[0]);
        assertEquals("1.0.19", game.call(-542156326).getAry().get(1).toString());
        // This reads 0 before any video has been played.
        assertEquals(0, game.call(1748943368).getNum());
        // Playing intro.we sets the status read next to 1 at once. The other status function
        // reaches 2 only after the main looper has run what the play posted.
        game.call(1878335171, "intro.we");
        assertEquals(1, game.call(-1626702538).getNum());
        // Polls up to 200 rounds of 10 ms, about two seconds, and idles the main looper each round
        // so that posted work runs.
        for (int i = 0; i < 200 && game.call(-205956049).getNum() != 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, game.call(-205956049).getNum());
    }

    @Test
    public void textNumberAndDeviceHelpers() throws Exception {
        // 255 comes back as lower-case hex without padding. 65 comes back as the one-character
        // string with that code.
        assertEquals("ff", game.call(-492110109, 255).getStr());
        assertEquals("A", game.call(94639391, 65).getStr());
        // The reverse conversion: the code of the first character, 97 for a.
        assertEquals(97, game.call(106006099, "a").getNum());
        // Form-style URL encoding: the space becomes + and & becomes %26.
        assertEquals("a+b%26c", game.call(1102532303, "a b&c").getStr());
        assertEquals("1.0.19", game.call(-834077524).getStr());
        // deviceInfo is a static map on Platform, so a key put here is what the lookup function
        // sees. A key that is not in the map gives a NIL result, not an empty string.
        Platform.deviceInfo.put("model", "m1");
        assertEquals("m1", game.call(-1242912794, "model").getStr());
        assertEquals(ScriptObj.NIL, game.call(-1242912794, "absent").type());
        // The id is 36 characters long. A second ScriptCalls, with its own extension instance,
        // returns the same value, so the id is not made per instance.
        String id = game.call(491580797).getStr();
        assertEquals(36, id.length());
        assertEquals(id, new ScriptCalls().call(491580797).getStr());

        // With a null second argument the URL is opened as given, through an activity start that
        // the shadow application records.
        game.call(1536059893, "http://127.0.0.1/page", null);
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("http://127.0.0.1/page", open.getDataString());
        // When the URL already has a query, the extra parameters are joined with & and not with ?.
        game.call(1536059893, "http://127.0.0.1/page?a=1", "b=2");
        assertEquals("http://127.0.0.1/page?a=1&b=2", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    /** Starts a download by the script function and waits until it succeeds or fails. */
    int download(String url, String data, boolean text) throws Exception {
        // Passes the URL, optional post data and whether the body is text. The loop treats a
        // status below -1 as still running; 0 is success and -1 is failure.
        game.call(1058396277, url, data, text);
        // Up to 500 polls of 10 ms, about five seconds, after which the last status is returned
        // whatever it is.
        for (int i = 0; i < 500 && game.call(-1181677964).getNum() < -1; i++)
            Thread.sleep(10);
        return game.call(-1181677964).getNum();
    }

    @Test
    public void httpDownloadAndItsData() throws Exception {
        // The zip holds one entry, a/readme.txt, so its byte length is what both size functions
        // must report after the download.
        final byte[] zip = zip("a/readme.txt", "inside");
        HashMap map = new HashMap();
        // The map {a: [1, "two", true]} is encoded by a script function into Base64 text. That
        // text is decoded here so the server can serve the raw bytes for the decode path.
        map.put(new ScriptObj("a"), ScriptCalls.value(new Object[] {1, "two", true}));
        final byte[] value = Base64.getDecoder().decode(game.call(-1812552559, new ScriptObj(map)).getStr());
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The path suffix picks the body: the zip, the encoded value, or the ten bytes of
            // plain text for every other path.
            byte[] body = path.endsWith("zip") ? zip : path.endsWith("value") ? value : "plain text".getBytes();
            // For /short the header promises 50 bytes, but only the 10 bytes of plain text follow
            // before the exchange closes.
            ex.sendResponseHeaders(200, path.endsWith("short") ? 50 : body.length); // "short" ends early
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A zip download with post data x=1 must end with status 0.
            assertEquals(0, download(base + "/f.zip", "x=1", false));
            assertEquals(zip.length, game.call(1288590582).getNum());
            assertEquals(zip.length, game.call(860937255).getNum());
            // An entry of the downloaded zip can be read by its name without unpacking.
            assertEquals("inside", game.call(-540668115, "a/readme.txt").getStr());
            // Unpacking into the folder unzipped keeps the entry path, so the file appears as
            // unzipped/a/readme.txt.
            assertTrue(game.call(583347698, "unzipped").getBol());
            assertTrue(game.call(1912964922, "unzipped/a/readme.txt").getBol());
            // Saving writes the downloaded bytes to saved.zip through AdaIO, which is checked
            // directly with AdaIO.fileIsExist.
            assertTrue(game.call(-703292104, "saved.zip").getBol());
            assertTrue(AdaIO.fileIsExist("saved.zip"));

            // With text set, the body is kept as a string, which another function reads.
            assertEquals(0, download(base + "/t", null, true));
            assertEquals("plain text", game.call(2075267072).getStr());
            // A non-text download of the encoded bytes is decoded back into the map, and its a
            // entry prints as the original array.
            assertEquals(0, download(base + "/value", null, false));
            assertEquals("[1,\"two\",true]", game.call(-713906488).getMap().get(new ScriptObj("a")).toString());
            // The body that stops 40 bytes short ends the download with status -1.
            assertEquals(-1, download(base + "/short", null, true));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void filesAndResources() throws Exception {
        assertTrue(game.call(1730610209, "data/a.json", "{\"k\":[1,2]}").getBol());
        assertTrue(game.call(1912964922, "data/a.json").getBol());
        assertEquals("{\"k\":[1,2]}", game.call(-1216180599, "data/a.json").getStr());
        // The JSON reader parses the same file into a map whose k entry is a two-element array.
        ScriptObj json = game.call(-967483635, "data/a.json");
        assertEquals(2, ((ScriptObj) json.getMap().get(new ScriptObj("k"))).getAry().size());
        // A missing file reads as NIL, not as an empty string.
        assertEquals(ScriptObj.NIL, game.call(-1216180599, "data/none").type());
        // This reader gives NIL for the JSON file but a map for the ELV bytes below.
        assertEquals(ScriptObj.NIL, game.call(85111063, "data/a.json").type());
        // The bytes are the ELV header, a zero byte and four key bytes, then a zero length byte
        // and three four-byte integers of 0. They parse to an empty ResourceNameList.
        AdaIO.setFileContent("data/list.elv", new byte[] {'E', 'L', 'V', 0, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        ScriptObj list = game.call(85111063, "data/list.elv");
        assertEquals(0, ((ScriptObj) list.getMap().get(new ScriptObj("ResourceNameList"))).getAry().size());

        // With the patch flag on, the names below resolve under patch/, so res.zip reads
        // patch/res.zip.
        AdaIO.usePatch(true);
        AdaIO.setFileContent("patch/res.zip", zip("e.json", "{\"n\":3}"));
        AdaIO.setFileContent("patch/one.txt", "[5]".getBytes());
        // The archive functions count and index zip entries: one entry, whose name and content are
        // read at index 0.
        assertEquals(1, game.call(599892767, "res.zip").getNum());
        assertEquals("e.json", game.call(-1819362684, "res.zip", 0).getStr());
        assertEquals("{\"n\":3}", game.call(-356677161, "res.zip", 0).getStr());
        // A plain file read as JSON: [5] gives an array whose first element is the number 5.
        assertEquals(5, ((ScriptObj) game.call(-2063108814, "one.txt").getAry().get(0)).getNum());
        // Opening one.txt gives a handle for the functions below. The plain file behaves as one
        // entry: count 1, size 3, named one.txt.
        ScriptObj handle = game.call(188594332, "one.txt");
        assertEquals(1, game.call(-87264239, handle).getNum());
        assertEquals(3, game.call(-1861107403, handle, 0).getNum());
        assertEquals("one.txt", game.call(1121220557, handle, 0).getStr());
        assertEquals("[5]", game.call(283047889, handle).getStr());
        assertEquals("[5]", game.call(-1092380183, "one.txt").getStr());
        assertEquals("[5]", game.call(-544663328, handle, 0).getStr());
        // The info map reports a size of 3, the bytes of [5].
        assertEquals(3, ((ScriptObj) game.call(-556010660, handle).getMap().get(new ScriptObj("size"))).getNum());
        assertEquals("one.txt", game.call(-2070492177, "one.txt").getMap().get(new ScriptObj("name")).toString());
        // This function returns an array for the handle.
        assertEquals(ScriptObj.ARY, game.call(311504154, handle).type());
        // After the file is rewritten, the read still returns [5]. The extension keeps the earlier
        // content until it is restarted.
        AdaIO.setFileContent("patch/one.txt", "[6]".getBytes());
        assertEquals("[5]", game.call(-1092380183, "one.txt").getStr());
        // restart drops what the extension held, so the next read goes back to the file and sees
        // [6].
        game.extend.restart();
        assertEquals("[6]", game.call(-1092380183, "one.txt").getStr());
        // usePatch is a static setting on AdaIO, so it is switched off again for later tests.
        AdaIO.usePatch(false);
    }

    @Test
    public void randomAssetsAndStoredValues() {
        // Seeds the generator with 1, and the next function returns the seed that was set.
        game.call(-494238498, 1);
        assertEquals(1, game.call(1337204329).getNum());
        // The result must lie in the range 3 to 4 that was passed.
        int v = game.call(-1160673382, 3, 4).getNum();
        assertTrue(v == 3 || v == 4);
        // With a single bound the result is at most 2.
        assertTrue(game.call(-1160673383, 2).getNum() <= 2);
        // The float form must return a Float in [0, 1). Any other type fails the check through -1.
        float f = game.call(-1160673384).getObj() instanceof Float ? (Float) game.call(-1160673384).getObj() : -1f;
        assertTrue(f >= 0 && f < 1);

        // Asset lookup: lowdev exists among the app's assets and holds a single newline. absent is
        // not found, and its content reads as null.
        assertTrue(game.call(-880732783, "lowdev").getBol());
        assertFalse(game.call(-880732783, "absent").getBol());
        assertEquals("\n", game.call(-212469117, "lowdev").getStr());
        assertNull(game.call(-212469117, "absent").getStr());

        // Stored values come from the shared preferences file gameRecod. An unknown key and a null
        // key both give NIL.
        assertEquals(ScriptObj.NIL, game.call(-1559490391, "k").type());
        // Saving through SharedPreferencesUtil under gameRecod makes the value visible to the
        // script read.
        platform.SharedPreferencesUtil.save(activity, "gameRecod", "k", "v");
        assertEquals("v", game.call(-1559490391, "k").getStr());
        assertEquals(ScriptObj.NIL, game.call(-1559490391, (Object) null).type());
    }

    @Test
    public void arraysMapsAndSortWithTheScriptComparator() {
        HashMap map = new HashMap();
        // The map {a:1, b:2} is wrapped in one ScriptObj, which ScriptCalls.value passes through
        // unchanged.
        map.put(new ScriptObj("a"), ScriptCalls.value(1));
        map.put(new ScriptObj("b"), ScriptCalls.value(2));
        ScriptObj m = new ScriptObj(map);
        // Key test by string: a is present and c is not.
        assertTrue(game.call(-1913762828, m, "a").getBol());
        assertFalse(game.call(-1913762828, m, "c").getBol());
        // The values come back as [1,2] whichever flag is passed.
        assertEquals("[1,2]", game.call(92503906, m, true).toString());
        assertEquals("[1,2]", game.call(92503906, m, false).toString());
        // A further call with false must throw a RuntimeException at this point.
        try {
            game.call(92503906, m, false);
            fail();
        } catch (RuntimeException expected) {
        }
        // After this call, the key listing works and gives ["a","b"].
        game.call(-1366787047);
        assertEquals("[\"a\",\"b\"]", game.call(-2060290380, m, false).toString());
        // This function succeeds once and must throw a RuntimeException on the immediate second
        // call.
        game.call(177294763);
        try {
            game.call(177294763);
            fail();
        } catch (RuntimeException expected) {
        }

        // Eight numbers with a repeated 3, so the sort must keep duplicates.
        ScriptObj list = ScriptCalls.value(new Object[] {5, 3, 9, 1, 7, 3, 8, 2});
        // The comparator is a script function reached through game.vm. It answers true only for
        // the name less, and only when the first argument is smaller.
        game.vm = (name, args) -> ScriptCalls.value(name.equals("less") && args[0].getNum() < args[1].getNum());
        // Sorts list in place. value() passes the ScriptObj through as the same object, so the
        // test sees the sorted array in list.
        game.call(181943838, list, "less");
        assertEquals("[1,2,3,3,5,7,8,9]", list.toString());
        // A GsVM passed as an argument, stored with setObj, acts as the comparator instead of
        // game.vm. It ignores the name and orders the numbers descending.
        engine.GsVM desc = (name, args) -> ScriptCalls.value(args[0].getNum() > args[1].getNum());
        game.call(181943839, list, desc, "greater");
        assertEquals("[9,8,7,5,3,3,2,1]", list.toString());
    }

    @Test
    public void encryptedLinkAndConnectionSession() throws Exception {
        // The server socket listens on loopback with a backlog of 1. The single expected
        // connection is accepted after the connect call.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            game.call(1984459652, "1234567890abcdef");
            // Before any connection, the state reads -1 and the received text is empty.
            assertEquals(-1, game.call(-1374247522).getNum());
            assertEquals("", game.call(-402955486).getStr());
            game.call(-622382837, "127.0.0.1", ss.getLocalPort(), 5, 1);
            try (Socket peer = ss.accept()) {
                // Each frame is a four-byte big-endian length, as DataInputStream.readInt reads
                // it, followed by that many encrypted bytes.
                DataInputStream in = new DataInputStream(peer.getInputStream());
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                in.readFully(new byte[in.readInt()]); // the first heartbeat
                HashMap map = new HashMap();
                map.put(new ScriptObj("mi"), ScriptCalls.value(1));
                // Sending the map {mi:1} returns true.
                assertTrue(game.call(-1986620138, new ScriptObj(map)).getBol());
                String sent;
                // Heartbeat frames carrying mi 100001 may arrive before the message, so frames are
                // read until a different one appears.
                do {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    sent = new String(EncryptedSocket.decrypt(frame), "UTF-8");
                } while (sent.equals("{\"mi\":100001}"));
                assertEquals("{\"mi\":1}", sent);
                // Once the message has gone out, the state reads 1.
                assertEquals(1, game.call(-1374247522).getNum());

                // The reply uses the same framing, the length first and then the encrypted JSON.
                byte[] reply = EncryptedSocket.encrypt("{\"code\":3}".getBytes("UTF-8"));
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
                ScriptObj got = new ScriptObj();
                // Polls up to 200 times, 10 ms apart, until the received value is a map.
                for (int i = 0; i < 200 && got.type() != ScriptObj.MAP; i++) {
                    Thread.sleep(10);
                    got = game.call(-402955486);
                }
                assertEquals(3, ((ScriptObj) got.getMap().get(new ScriptObj("code"))).getNum());
            }
            // Closing the link returns the state to -1.
            game.call(1702809959);
            assertEquals(-1, game.call(-1374247522).getNum());
        }

        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // A second, plain-text socket, whose port is passed as a string.
            game.call(1435107528, "127.0.0.1", String.valueOf(ss.getLocalPort()));
            try (Socket peer = ss.accept()) {
                // println with autoflush sends one newline-ended line. The read function returns
                // it without the newline, or null until it has arrived.
                new PrintWriter(peer.getOutputStream(), true).println("line one");
                String line = null;
                for (int i = 0; i < 200 && line == null; i++) {
                    Thread.sleep(10);
                    line = game.call(868413996).getStr();
                }
                assertEquals("line one", line);
                // While the peer is open the state reads 1. Closing the accepted socket at the end
                // of the try block is what moves it to -1.
                assertEquals(1, game.call(-1176816696).getNum());
            }
            for (int i = 0; i < 200 && game.call(-1176816696).getNum() != -1; i++)
                Thread.sleep(10);
            assertEquals(-1, game.call(-1176816696).getNum());
            game.extend.destroy();
        }
    }
}
