/*
 * Robolectric tests that drive Platform by action name and read back its state and result. Each
 * test calls build() after boot() has given it a real activity. The Platform made there sends its
 * messages into actions, and run() idles the main looper after each action so that answers posted
 * by the LYSDK stub arrive before state and result are read. In these tests 2 follows an action
 * that succeeded and 3 one that failed. The tests cover the boot config, the channel SDK actions,
 * local settings and utilities, the low-end device list and the crash screen.
 */
package platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import com.ly.sdk.LYSDK;
import com.sdk.agent.Agent_impl;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import platform.sdk.DeviceWhiteList;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    Activity activity;
    /**
     * Every message the Platform sends through the callback given in build() is kept here in
     * order; the first one is the InitializeConfig array.
     */
    final List<Object[]> actions = new ArrayList<>();
    Platform platform;

    @Before
    public void boot() {
        // This is set before the activity is built, so every Platform in these tests sees mounted
        // external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    Platform build() {
        // The config is already sent during construction, which is why the boot test reads
        // actions.get(0) right after this call.
        platform = new Platform(activity, actions::add);
        // This is assigned after the constructor has run, so it cannot change what the constructor
        // itself does.
        platform.enableHandler = false;
        return platform;
    }

    /** Runs the action and what it posts to the main thread; gives the state and the result. */
    String run(String action, Object... args) {
        platform.doAction(action, args);
        // Idling runs what was posted to the main looper, such as the answers from LYSDK, so they
        // have changed the state and result before these are read.
        shadowOf(Looper.getMainLooper()).idle();
        // For example, state 2 with result {"u1"} gives "2 [u1]", and a null result gives just
        // "2".
        return platform.getState() + (platform.getResult() == null ? "" : " " + Arrays.toString(platform.getResult()));
    }

    @Test
    public void bootReadsAgentLoadsTheAdapterAndSendsTheConfig() throws Exception {
        build();
        assertTrue(platform.getSdk() instanceof Agent_impl);
        assertEquals("500", platform.agent);
        List<Object> config = Arrays.asList(actions.get(0));
        assertEquals("InitializeConfig", config.get(0));
        // Settings are name, type, value triples, so the three entries starting at "Agent" make up
        // its triple.
        int i = config.indexOf("Agent");
        assertEquals(Arrays.asList("Agent", "Number", "500"), config.subList(i, i + 3));
        assertTrue(config.containsAll(Arrays.asList("Channel", "1")));

        File testNw = new File(platform.gameBaseDir + "/patch/testNw");
        testNw.getParentFile().mkdirs();
        // A patch/testNw file under gameBaseDir is expected to override agent, channel and build
        // for the next Platform built.
        Files.write(testNw.toPath(), "{\"agent\":\"7\",\"channel\":\"9\",\"appid\":\"1\",\"payUrl\":\"p\",\"build\":\"3\"}".getBytes());
        // Without this, actions.get(0) would still be the first Platform's config.
        actions.clear();
        build();
        assertEquals("7", platform.agent);
        assertEquals("9", platform.channel);
        config = Arrays.asList(actions.get(0));
        assertTrue(config.containsAll(Arrays.asList("Build", "3", "Agent", "7")));
    }

    @Test
    public void actionsGoToTheChannelSdk() {
        build();
        assertEquals("2", run("Initialize"));
        // With no user set, LYSDK answers "not signed in", so Login ends in 3.
        assertEquals("3", run("Login", "account"));
        LYSDK.getInstance().setUser("u1");
        assertEquals("2 [u1]", run("SwitchAccount"));
        assertEquals("2 [u1]", run("Logout"));
        // LYSDK is a static singleton, so the user is cleared to keep it out of later calls and
        // tests.
        LYSDK.getInstance().setUser(null);
        Object[] pay = new Object[17];
        Arrays.fill(pay, "1");
        platform.doAction("Pay", pay);
        // This is read before the looper idles: LYSDK posts its unpaid answer, so the state is
        // still the 2 left by Logout.
        assertEquals(2, platform.getState());
        assertEquals("2 [19, 1.0.19]", run("GetPackVersion")); // the unpaid answer comes meanwhile
        // Two arguments fail at once, and the result from GetPackVersion is still there, so a
        // failure leaves the result as it was.
        assertEquals("3 [19, 1.0.19]", run("Pay", "too", "short"));
        for (String action : new String[] {"CreateRole", "submitGameInfo", "Register", "SelectServer", "NameChange", "GuidEnd", "SetPlatfromExtra"}) {
            // The state is forced to failure first, so a leading 2 proves that this action set the
            // state itself.
            platform.setStateFail();
            assertTrue(action, run(action, "r1", "name", "5", "s1", "sn", "club", "x", "5", "0", "6", "7").startsWith("2"));
        }
        assertTrue(run("LevelUp", "12").startsWith("2"));
        run("Pause");
        // ReconnectGame is expected to succeed while paused and to fail after Resume.
        assertTrue(run("ReconnectGame").startsWith("2"));
        run("Resume");
        assertTrue(run("ReconnectGame").startsWith("3"));
        assertTrue(run("NoSuchAction").startsWith("3"));
    }

    @Test
    public void stateSettingsAndLocalActions() throws Exception {
        build();
        assertTrue(run("SetState", "1").startsWith("1"));
        // 9 is not kept; the state reads 3, the failure value.
        assertTrue(run("SetState", "9").startsWith("3"));
        assertTrue(run("SetPayUrl", "http://127.0.0.1/pay").startsWith("2"));
        assertEquals("http://127.0.0.1/pay", platform.payUrl);
        // One argument is too few; with three, the third becomes crashUrl.
        assertTrue(run("SetGameUrl", "a").startsWith("3"));
        assertTrue(run("SetGameUrl", "p", "act", "crash").startsWith("2"));
        assertEquals("crash", platform.crashUrl);
        assertTrue(run("SetActiveUrl", "u1", "u2").startsWith("2"));
        assertTrue(run("SetTimeOut", "5").startsWith("2"));
        // The key "model" answers Build.MODEL, and a key the action does not know fails.
        assertTrue(run("DeviceInfo", "model").startsWith("2 [" + Build.MODEL));
        assertTrue(run("DeviceInfo", "nothing").startsWith("3"));
        assertEquals("2 [19, 1.0.19]", run("GetPackVersion"));
        String name = activity.getPackageName();
        assertEquals("2 [" + name + "]", run("GetPackageName"));
        // This gives the package one signature. The expected answer is the package name plus the
        // URL-encoded Base64 of the SHA-1 digest of that signature's bytes.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(name).signatures = new Signature[] {new Signature("0102")};
        String sha = java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(new byte[] {1, 2}));
        assertEquals("2 [" + name + ", " + URLEncoder.encode(sha, "UTF-8") + "]", run("GetPackageSign"));
        assertTrue(run("SetCopy", "").startsWith("3"));
        assertTrue(run("SetCopy", "copied").startsWith("2"));
        assertEquals("2 [copied]", run("GetCopy"));
        // SetCopy fails on empty text, and SetClipboardTxt trims, so " clip " lands on the
        // clipboard as "clip".
        run("SetClipboardTxt", " clip ");
        assertEquals("clip", ((ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());
        assertTrue(run("saveAppRecord", "k", "v").startsWith("2"));
        assertEquals("2 [v]", run("readAppRecord", "k"));

        String encoded = run("AESEncode", "12345678", "secret text");
        assertTrue(encoded.startsWith("2"));
        // The cipher is taken from getResult because run only returns it inside a string.
        String cipher = (String) platform.getResult()[0];
        assertNotEquals("secret text", cipher);
        assertEquals("2 [secret text]", run("AESDecode", "12345678", cipher));
        // Text that is not a cipher still ends in state 2, with a null result rather than a
        // failure.
        assertTrue(run("AESDecode", "12345678", "not cipher").startsWith("2 [null]"));

        // Only some keys survive the write: "1012" is kept while "x" and "7" are dropped, and an
        // input holding only "1012" with an empty array fails.
        assertTrue(run("SetVersionJson", "{\"version\":[1],\"1012\":[\"a.out\"],\"x\":1,\"7\":2}").startsWith("2"));
        String written = new String(Files.readAllBytes(new File(platform.gameBaseDir + "/version.json").toPath()));
        assertTrue(written, written.contains("1012") && !written.contains("\"x\"") && !written.contains("\"7\""));
        assertTrue(run("SetVersionJson", "{\"1012\":[]}").startsWith("3"));

        new File(platform.gameBaseDir + "sub/dir").mkdirs();
        assertTrue(run("deleteDir", "sub").startsWith("2"));
        assertFalse(new File(platform.gameBaseDir + "sub").exists());
        // ResourceRepair removes gameBaseDir itself, so it comes last among the file checks.
        assertTrue(run("ResourceRepair").startsWith("2"));
        assertFalse(new File(platform.gameBaseDir).exists());
        assertTrue(run("getNetState").startsWith("2"));
    }

    @Test
    public void lowEndDeviceList() throws Exception {
        build();
        // There is no list file yet, so the answer is false.
        assertFalse(DeviceWhiteList.initDeviceList(activity));
        File list = new File(activity.getExternalFilesDir(null).getPath() + "/update/lowdev");
        list.getParentFile().mkdirs();
        // The answer becomes true once the list under the external files dir has the device's
        // model on a line of its own.
        Files.write(list.toPath(), ("other\n" + Build.MODEL + "\n").getBytes());
        assertTrue(DeviceWhiteList.initDeviceList(activity));
    }

    @Test
    public void crashScreenOpensOnlyWhileTheGameAllowsIt() {
        build();
        // Calling uncaughtException directly runs the handler without ending the test thread.
        npc.sdk.crasher.CrashExceptionHandler handler = npc.sdk.crasher.CrashExceptionHandler.get(activity.getApplication());
        run("openCrashAlertView", "false", "3");
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        // After "false", the crash queues no activity.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        run("openCrashAlertView", "true", "3");
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        // Only the crash after "true" starts the crash screen activity.
        assertEquals("com.zenravio.game.CrashHandlerActivity", shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
