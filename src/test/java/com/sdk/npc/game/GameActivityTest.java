/*
 * Drives GameActivity under Robolectric, starting from the intent that SplashActivity sends.
 * Behaviour is checked mostly through lines the engine prints: launch redirects System.out into
 * printed, and restore puts it back. saw polls that capture while Launch.run lets time pass,
 * giving asynchronous engine threads about five seconds to print a line. Config is static, so the
 * two flags that tests switch on are forced off before each test.
 */
package com.sdk.npc.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaIO;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Environment;
import android.text.InputType;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.sdk.agent.SplashActivity;
import common.ScriptObj;
import engine.Config;
import game.GameExtend;
import game.ScriptCalls;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import platform.Platform;
import platform.sdk.ExitDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream console;
    Sensor accelerometer;
    ActivityController<GameActivity> controller;
    GameActivity game;

    @Before
    public void launch() throws Exception {
        console = System.out;
        // Autoflush puts each println into printed at once, where saw can see it.
        System.setOut(new PrintStream(printed, true));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The fake accelerometer is registered before any activity starts, and sense later sends
        // its events.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Config.set("NeedKeyEvent", false);
        Config.set("AppWillCheckExit", false);
    }

    @After
    public void restore() {
        System.setOut(console);
    }

    void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash must finish itself and name GameActivity; Launch.game then starts the
        // activity from that intent.
        assertTrue(splash.isFinishing());
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        controller = Launch.game(next);
        game = controller.get();
    }

    boolean saw(String line) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds, before saw gives up.
        for (int i = 0; i < 100 && !printed.toString().contains(line); i++)
            Launch.run(50);
        return printed.toString().contains(line);
    }

    void sense(float x, float y, float z) {
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
        shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(event);
    }

    @Test
    public void launchBuildsPlatformAndEngineAndConfigReachesTheEngine() throws Exception {
        // testNw is written before start so startup can read it; its build field 77 is expected to
        // end up as the Build setting.
        File testNw = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("andjuhe"), "patch/testNw");
        testNw.getParentFile().mkdirs();
        Files.write(testNw.toPath(), "{\"agent\":\"500\",\"channel\":\"1\",\"appid\":\"168\",\"payUrl\":\"\",\"build\":\"77\"}".getBytes());
        start();
        assertSame(game, Platform.activity);
        assertTrue(game.gsManager.extend instanceof GameExtend);
        assertSame(game.gsManager, game.gameView.engine);
        // Config prints each setting as it is set, so this line shows that startup set the value,
        // not just that it can be read back.
        assertTrue(saw("Config Build = 77"));
        assertEquals(77, Config.getInt("Build"));
    }

    @Test
    public void engineBridge() throws Exception {
        start();
        // The input view opens asynchronously, and getName2 stays null until a button ends the
        // input.
        game.postMessage("old", "name", 0, 10);
        assertNull(game.getName2());
        Launch.run(50);
        assertNull(game.getName2());
        assertEquals(View.VISIBLE, game.inputView.getVisibility());
        game.inputView.editText.setText("typed");
        game.inputView.okButton.performClick();
        // getName2 hands out a result only once; the second call returns null.
        assertEquals("typed", game.getName2());
        assertNull(game.getName2());
        // A third argument of 1 gives a multi-line text field, as the input type check below
        // shows.
        game.postMessage("old", "name", 1, 5);
        Launch.run(50);
        int type = game.inputView.editText.getInputType();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, type & (InputType.TYPE_MASK_CLASS | InputType.TYPE_TEXT_FLAG_MULTI_LINE));
        game.inputView.editText.getText().replace(0, 3, "older");
        assertEquals("older", game.inputView.editText.getText().toString());
        // Cancel returns the text first posted, old, not the edited text.
        game.inputView.cancelButton.performClick();
        assertEquals("old", game.getName2());
        game.postMessage("old", "name", 0, 10);
        Launch.run(50);
        // A back key before the IME cancels the input as well.
        game.inputView.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("old", game.getName2());

        // A gscallback: url is intercepted, percent-decoded and returned through getName2, so
        // a%20b becomes "a b".
        game.openUrl("http://127.0.0.1:1/page", "640,480");
        Launch.run(50);
        assertSame(game.webOverlay, game.overlayView);
        assertTrue(shadowOf(game.webOverlay.webView).getWebViewClient().shouldOverrideUrlLoading(game.webOverlay.webView, "gscallback:a%20b"));
        assertEquals("gscallback:a b", game.getName2());
        // reset removes the web overlay and reports an empty result.
        game.reset();
        Launch.run(50);
        assertNull(game.webOverlay);
        assertEquals("", game.getName2());

        // With the patch flag on, patch/intro.mp4 is found as intro.mp4. The video hides the game
        // view until completion, which reports an empty result.
        AdaIO.usePatch(true);
        AdaIO.setFileContent("patch/intro.mp4", new byte[] {0, 0, 0, 24});
        game.playVideo("intro.mp4", true);
        Launch.run(50);
        assertEquals(View.VISIBLE, game.videoOverlay.getVisibility());
        assertEquals(View.GONE, game.gameView.getVisibility());
        assertTrue(AdaIO.fileIsExist("intro.mp4"));
        game.videoOverlay.onCompletion(null);
        assertEquals("", game.getName2());
        assertEquals(View.VISIBLE, game.gameView.getVisibility());
        AdaIO.usePatch(false);
        // A missing video reports an empty result right away and attaches no overlay.
        game.playVideo("missing.mp4", true);
        Launch.run(50);
        assertEquals("", game.getName2());
        assertNull(game.videoOverlay.getParent());

        // Two by one pixels of four bytes each are written as a PNG, and byte 1 is the P of the
        // PNG signature.
        game.sendPacket("shot.png", 2, 1, new byte[] {1, 2, 3, 0, 4, 5, 6, 0});
        byte[] png = AdaIO.getFileContent("shot.png").readAllBytes();
        assertEquals('P', png[1]);

        ScriptObj ret = new ScriptObj();
        // Calls are chosen by the numeric ids given to ScriptCalls.named. After SetPayUrl the
        // second call returns 2, and the third returns the SDK state result as JSON text.
        ScriptObj[] args = {new ScriptObj("SetPayUrl"), ScriptCalls.value(new Object[] {"http://127.0.0.1/pay"})};
        assertTrue(game.invoke(ScriptCalls.named(-65120089), args, ret));
        Launch.run(50);
        assertTrue(game.invoke(ScriptCalls.named(-1626702538), null, ret));
        assertEquals(2, ret.getNum());
        game.sdkPlatform.setStateResult(new Object[] {"r"});
        assertTrue(game.invoke(ScriptCalls.named(-542156326), null, ret));
        assertEquals("[\"r\"]", ret.toString());
        // Names that are not handled return false.
        assertFalse(game.invoke("unknown", null, ret));
    }

    @Test
    public void backKeyGoesToTheEngineOrTheExitDialog() throws Exception {
        start();
        // With NeedKeyEvent off, back opens the exit dialog. Its negative button closes the dialog
        // without finishing the activity.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launch.run(50);
        assertFalse(exit.isShowing());
        assertFalse(game.isFinishing());

        Config.set("NeedKeyEvent", true);
        // The engine is given time to pick up the flag before the key is sent, and again after the
        // flag is cleared.
        Launch.run(200);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(saw("key down 4"));
        Config.set("NeedKeyEvent", false);
        Launch.run(200);

        Config.set("AppWillCheckExit", true);
        // With AppWillCheckExit on, showExitDialog shows the platform's ExitDialog instead of a
        // plain AlertDialog.
        game.showExitDialog();
        Launch.run(50);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExitDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void touchAccelerometerAndOrientationFlip() throws Exception {
        start();
        long now = SystemClock.uptimeMillis();
        // All three events use pointer 0; each is expected to appear as its own printed line with
        // the same coordinates.
        game.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        game.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 12f, 22f, 0));
        game.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 12f, 22f, 0));
        assertTrue(saw("touch down 0 10.0 20.0"));
        assertTrue(saw("touch move 0 12.0 22.0"));
        assertTrue(saw("touch up 0 12.0 22.0"));

        // The manifest's landscape orientation was applied by Launch.game.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        // The first reading is passed to the engine but leaves the orientation unchanged. The 600
        // ms sleep separates it from the second reading, which switches to reverse landscape.
        sense(-9.8f, 0f, 0f);
        assertTrue(saw("accelerometer -9.8 0.0 0.0"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        Thread.sleep(600);
        sense(-9.8f, 0.3f, 0f); // a rotation of 92 degrees: still reverse landscape
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
    }

    @Test
    public void lifecycleReachesPlatformAndSdk() throws Exception {
        start();
        // Each lifecycle step is forwarded to the SDK, which prints an LYSDK line. stop also
        // pauses the game and its UpdateThread.
        controller.pause();
        assertTrue(saw("LYSDK onPause"));
        controller.stop();
        assertTrue(saw("LYSDK onStop"));
        assertTrue(game.paused);
        assertTrue(saw("thread paused:UpdateThread"));
        controller.start();
        assertFalse(game.paused);
        assertTrue(saw("LYSDK onStart"));
        controller.resume();
        assertTrue(saw("LYSDK onResume"));
        // New intents, activity results and configuration changes are forwarded in the same way.
        controller.newIntent(new Intent("again"));
        assertTrue(saw("LYSDK onNewIntent"));
        game.onActivityResult(5, 0, null);
        assertTrue(saw("LYSDK onActivityResult 5"));
        game.onConfigurationChanged(game.getResources().getConfiguration());
        assertTrue(saw("LYSDK onConfigurationChanged"));
    }

    @Test
    public void restartAndExitActionsReachTheEngine() throws Exception {
        start();
        // The expected lines are what the engine prints when it resets its environment and when it
        // unloads it.
        game.putAction(new Object[] {"RestartGame"});
        assertTrue(saw("重置游戏环境"));
        game.putAction(new Object[] {"ExitGame"});
        assertTrue(saw("卸载游戏环境"));
    }

    @Test
    public void withoutStorageOnlyTheInfoDialogShows() {
        // Without storage, the activity is built directly without Launch. It shows only the info
        // dialog and creates no game view or update thread, and the lifecycle steps must still
        // run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ActivityController<GameActivity> bareController = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity bare = bareController.get();
        bareController.pause().stop().start().resume();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertNull(bare.gameView);
        assertNull(bare.updateThread);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the work queued by the click runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void ownCreatePermissionsBackAndFocus() throws Exception {
        start();
        // Startup asks for short-edge cutout mode and requests INTERNET with request code 2000.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(2000, shadowOf(game).getLastRequestedPermission().requestCode);
        assertEquals(android.Manifest.permission.INTERNET, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        // Permission results, window focus and back presses reach the SDK as well.
        game.onRequestPermissionsResult(2000, new String[] {android.Manifest.permission.INTERNET}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(saw("LYSDK onRequestPermissionResult 2000"));
        game.onWindowFocusChanged(true);
        assertTrue(saw("LYSDK onWindowFocusChanged true"));
        game.onBackPressed();
        assertTrue(saw("LYSDK onBackPressed"));
    }
}
