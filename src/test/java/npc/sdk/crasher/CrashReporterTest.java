/*
 * Exercises the crash reporter end to end against a local HTTP server. The server records every
 * post as path and body and answers with whatever answer holds. init starts the reporter and waits
 * until it has installed its uncaught-exception handler and stored the context, since both happen
 * after init returns. The tests then raise crashes and handled exceptions and read what CrashDB
 * and StartDB kept. They also drive the cache uploader, checking which answers clear stored
 * records and which keep them.
 */
package npc.sdk.crasher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.RecordSubmit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    HttpServer server;
    String base;
    /**
     * This field is volatile because the server thread reads it while the test changes it. The
     * tests treat en 1, the default, as a failed answer and en 0 as success.
     */
    volatile String answer = "{\"en\":1}";
    /**
     * The list is filled from the server thread and read from the test thread, so a copy-on-write
     * list is used.
     */
    final List<String> posts = new CopyOnWriteArrayList<>();
    Application app;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            posts.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] out = answer.getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Polls up to 500 times, 10 ms apart, about five seconds, then asserts the condition once more
     * so that a timeout fails the test.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    void init(String url) throws Exception {
        // The last argument is a flat list of pairs, which getAppArgs returns, so index 1 is d1.
        CrashReporterApi.init(app, "key", "ch", url, true, new String[] {"devid", "d1"});
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler
                && GlobalValue.getInstance().context == app);
    }

    @Test
    public void uncaughtExceptionStoresACrashAndOpensTheCrashScreen() throws Exception {
        init(base);
        // An exception that escapes a thread reaches the installed handler, which stores it before
        // join returns.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();
        List<Record> records = new CrashDB(app).getAll();
        assertEquals(1, records.size());
        // Uncaught crashes are stored with tag 10 and the exception text in the message.
        assertEquals("10", records.get(0).getTAG());
        assertTrue(records.get(0).getMessage().contains("boom"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.zenravio.game.CrashHandlerActivity", intent.getComponent().getClassName());
        assertEquals("d1", GlobalValue.getInstance().getAppArgs()[1]);
    }

    @Test
    public void handledExceptionIsStoredOnceAndCounted() throws Exception {
        init(base);
        RuntimeException e = new RuntimeException("handled");
        // The same handled exception reported twice is stored as one record with count 2. The
        // count sum over all exceptions is also 2.
        CrashExceptionHandler.reportException(e);
        CrashExceptionHandler.reportException(e);
        List<Record> records = new CrashDB(app).getAllExceptions();
        assertEquals(1, records.size());
        assertEquals(2, records.get(0).getCount());
        assertEquals(2, new CrashDB(app).excptionSumOfCT());
    }

    @Test
    public void registrationStoresSettingsOrKeepsTheStartRecord() throws Exception {
        // In this registration answer, to 5 becomes a timeout of 5000, rc 4 is what
        // maxCrashAnnalNum returns, mc 9 is the exception limit and po 2 is the crash type.
        answer = "{\"en\":0,\"to\":5,\"rc\":4,\"mc\":9,\"po\":2}";
        init(base);
        // Waits on one stored setting, because registration runs after init returns.
        waitFor(() -> ParamPref.getMaxExceptionNum(app) == 9);
        assertEquals(5000, ParamPref.getTimeout(app));
        assertEquals(4, ParamPref.maxCrashAnnalNum(app));
        assertEquals(2, ParamPref.getCrashType(app));
        assertTrue(posts.get(0).startsWith("/cpi/crash/register {"));
        // A successful registration keeps no start record.
        assertEquals(0, new StartDB(app).getAllToSubmit().size());

        // Registering again with the same answer succeeds. A reply that is not JSON then keeps one
        // start record for a later upload.
        new ReporterHandler().register(app);
        answer = "not json";
        new ReporterHandler().register(app);
        assertEquals(1, new StartDB(app).getAllToSubmit().size());
        answer = "{\"en\":0}";
        // upload sends the start record again, and the en 0 answer removes it.
        CacheUploader.getUploader(app).upload();
        assertEquals(0, new StartDB(app).getAllToSubmit().size());
    }

    @Test
    public void uploadClearsOnSuccessAndCountsUpOnFailure() throws Exception {
        answer = "{\"en\":0}";
        init(base);
        // Waits for the registration post, then leaves time for the uploader it started to finish.
        waitFor(() -> !posts.isEmpty());
        Thread.sleep(200); // the uploader that the start runs has nothing to send
        answer = "{\"en\":1}";
        // Breadcrumbs at the front of the static list are sent with the crash, which is checked as
        // battle below.
        GlobalValue.breadList.add(0, new Breadcrumb("scene", "battle"));
        // The handler is called directly, so the current thread keeps running. With the handled
        // exception that follows, there are two records.
        CrashExceptionHandler.get(app).uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        CrashExceptionHandler.reportException(new RuntimeException("handled"));
        assertEquals(2, new CrashDB(app).getAll().size());

        posts.clear();
        // One upload sends both records. The en 1 answer keeps them and sets the crash record's
        // crash type to 1.
        CacheUploader.getUploader(app).upload();
        assertEquals(2, posts.size());
        assertEquals(1, new CrashDB(app).getAll().get(0).getCrashType());
        // Runs maxCrashAnnalNum - 2 more failing uploads, one short of the limit. With a limit of
        // 4 that is two more, three failures in all, and both records stay.
        for (int i = 1; i < ParamPref.maxCrashAnnalNum(app) - 1; i++)
            CacheUploader.getUploader(app).upload();
        assertEquals(2, new CrashDB(app).getAll().size());

        answer = "{\"en\":0}";
        posts.clear();
        // With en 0 both records are removed. The crash goes first, to /cpi/crash/submore with its
        // breadcrumb and ac submit; the exception goes second, with ac exception.
        CacheUploader.getUploader(app).upload();
        assertEquals(0, new CrashDB(app).getAll().size());
        String crash = posts.get(0);
        assertTrue(crash, crash.startsWith("/cpi/crash/submore"));
        assertTrue(crash, crash.contains("battle") && crash.contains("\"ac\":\"submit\""));
        assertTrue(posts.get(1), posts.get(1).contains("\"ac\":\"exception\"") && posts.get(1).contains("handled"));
    }

    @Test
    public void aMissingStackOrAnAnswerlessServerStillEndsTheReport() throws Exception {
        RecordSubmit submit = new RecordSubmit();
        // A null call stack and null other info still produce JSON: csc is present as null and oti
        // is still a key.
        submit.setCallStack(null);
        submit.setOtherInfo(null);
        assertTrue(submit.toNormal().isNull("csc") && submit.toNormal().has("oti"));
        // /slow waits 500 ms and then closes without a response, so a 100 ms timeout makes urlPost
        // return an empty string.
        server.createContext("/slow", ex -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { }
            ex.close();
        });
        assertEquals("", HttpHandler.urlPost(base + "/slow", "{}", 100));
    }
}
