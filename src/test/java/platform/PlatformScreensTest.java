/*
 * Runs Platform's actions in Robolectric against a local HTTP server and the shadowed Android
 * screens they open. These include dialogs, web views, video playback, QR scanning, downloads,
 * patch unpacking, plain requests and event reporting. Every action goes through doAction with a
 * name and an argument array, and its outcome is read from getState and getResult. Some actions
 * answer at once while others post to the main thread or run on a worker, so tests idle the main
 * looper or use await, which polls until the state leaves State_Doing. The server records each
 * request as method, path and query, sign header and body.
 */
package platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import com.sun.net.httpserver.HttpServer;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.zenravio.VideoActivity;
import com.zenravio.library_npc.R;
import com.zenravio.qrcode.SecondActivity;
import com.zenravio.qrcode.ThreeActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import platform.datatracking.MD5Util;
import platform.datatracking.NewDataTracking;
import platform.sdk.CloseVideDialog;
import platform.sdk.ExitDialog;
import platform.sdk.FileManager;
import platform.sdk.FileRecord;

@RunWith(RobolectricTestRunner.class)
public class PlatformScreensTest {
    Activity activity;
    Platform platform;
    HttpServer server;
    String base;
    /**
     * Written by the server thread and read by the tests.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile String answer = "{\"ret\":\"0\"}";

    @Before
    public void boot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The port is fixed, not picked by the system, so setup fails if another process holds it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8901), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + path + "?" + ex.getRequestURI().getRawQuery() + " sign=" + ex.getRequestHeaders().getFirst("sign")
                    + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // Paths under /files/ return the 11 bytes of patch-bytes, unless the path ends in
            // missing. Paths ending in missing or broken get status 500. Every other path returns
            // answer.
            byte[] body = path.startsWith("/files/") && !path.endsWith("missing") ? "patch-bytes".getBytes() : answer.getBytes("UTF-8");
            int code = path.endsWith("missing") || path.endsWith("broken") ? 500 : 200;
            // This extra header lets a test see that response headers reach the result.
            ex.getResponseHeaders().set("X-Test", "yes");
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:8901";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new Platform is built for every test, with a listener that does nothing. Building it
        // also sends the activity report that dataTrackingReportsSignsAndRetries checks.
        platform = new Platform(activity, action -> { });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running what is posted to the main thread, until the state leaves Doing. */
    int await() throws Exception {
        // Up to 300 rounds of 10 ms, about three seconds, running main-thread work each round.
        for (int i = 0; i < 300 && platform.getState() == Platform.State_Doing; i++) {
            Thread.sleep(10);
            idle();
        }
        return platform.getState();
    }

    static View find(View view, Class<?> type) {
        // Depth-first search of the view tree for the first view of the given type. The view
        // itself is checked before its children, and the result is null when nothing matches.
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void exitShowsTheGamesDialogAndCancelClosesIt() {
        // Exit posts its dialog to the main thread, so the dialog appears only after idle.
        platform.doAction("Exit", null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showUrlViewOpensWebDialogOrQrCode() {
        // In the wxpay mode the URL opens in a WebDialog.
        platform.doAction("ShowUrlView", new Object[] {base + "/pay", "wxpay"});
        idle();
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web instanceof WebDialog);
        WebView view = (WebView) find(web.getWindow().getDecorView(), WebView.class);
        assertEquals(base + "/pay", shadowOf(view).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        // The client takes over an HTTP link and loads it itself, adding a Referer header.
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/next"));
        assertEquals("http://127.0.0.1:8902/", shadowOf(view).getLastAdditionalHttpHeaders().get("Referer"));
        // A link in another scheme is handed to the system as an activity start with that URL, and
        // the dialog closes.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://pay?x=1"));
        assertEquals("weixin://pay?x=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(web.isShowing());

        platform.doAction("ShowUrlView", new Object[] {base + "/pay", "alipay"});
        idle();
        web = ShadowDialog.getLatestDialog();
        view = (WebView) find(web.getWindow().getDecorView(), WebView.class);
        // In the second mode a tel: link is also started as an activity, and loading the RM.php
        // page closes the dialog.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, base + "/Static/Platform/V1/AliPay/RM.php"));
        assertFalse(web.isShowing());
        platform.doAction("ShowUrlView", new Object[] {base + "/pay", "wxpay"});
        idle();
        web = ShadowDialog.getLatestDialog();
        // The exit image closes the dialog.
        web.findViewById(R.id.iamge_webdialog_exit).performClick();
        assertFalse(web.isShowing());

        // The QR-code mode draws the code text as a QR bitmap in an AlertDialog and reports
        // success at once.
        platform.doAction("ShowUrlView", new Object[] {"weixin://wxpay/code", "wxpayqrcode"});
        idle();
        AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView image = qr.findViewById(R.id.image_QrCode);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(Platform.State_Success, platform.getState());

        // The URL jsnull fails at once, before the main looper runs anything.
        platform.doAction("ShowUrlView", new Object[] {"jsnull", "wxpay"});
        assertEquals(Platform.State_Fail, platform.getState());
    }

    @Test
    public void playGcCopiesTheVideoAndVideoActivityPlaysIt() throws Exception {
        // The test starts from 2, so the 1 read after playGC comes from the play itself.
        Platform.videoEnd = 2; // an earlier video has ended
        String dir = platform.gameBaseDir;
        new File(dir + "comm/1012").mkdirs();
        // version.json lists intro.we under 1012, and the file sits at comm/1012/intro.we. playGC
        // copies it to intro.mp4 at the top of the game folder.
        Files.write(new File(dir + "version.json").toPath(), "{\"1012\":[\"intro.we\"]}".getBytes());
        Files.write(new File(dir + "comm/1012/intro.we").toPath(), new byte[] {0, 0, 0, 24});
        platform.doAction("playGC", new Object[] {"intro.we"});
        // The video screen is started for a result, with the file name, not the path, in
        // videoName.
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("intro.mp4", play.getStringExtra("videoName"));
        assertTrue(new File(dir + "intro.mp4").exists());
        assertEquals(1, platform.AndroidGetVideoData());

        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, play).setup();
        VideoActivity video = controller.get();
        // Advancing the looper by 20 ms lets the activity set up its VideoView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        android.widget.VideoView view = video.findViewById(R.id.VideoView_advView);
        assertEquals(dir + "intro.mp4", shadowOf(view).getVideoPath());
        long now = SystemClock.uptimeMillis();
        // A touch on the video opens the close dialog. Cancel keeps the video playing and the
        // activity open.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Dialog close = ShadowDialog.getLatestDialog();
        assertTrue(close instanceof CloseVideDialog);
        close.findViewById(R.id.dialog_cancel).performClick();
        assertTrue(view.isPlaying());
        assertFalse(video.isFinishing());
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Confirm ends the activity, and the video state read through the platform becomes 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertTrue(video.isFinishing());
        assertEquals(2, platform.AndroidGetVideoData());
    }

    @Test
    public void screenShotAsksForTheCapture() {
        platform.doAction("ScreenShot", new Object[] {"shot.jpg"});
        // ScreenShot asks for the capture with request code 22 and reports success without waiting
        // for the answer.
        assertEquals(22, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(Platform.State_Success, platform.getState());
    }

    /** Opens the scan screen as getQrInfo does and hands its camera a preview frame of the code (blank without one). */
    String scan(Bitmap code) {
        // getQrInfo starts SecondActivity for a result with request code 111.
        platform.doAction("getQrInfo", null);
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(111, open.requestCode);
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, open.intent).setup().get();
        SurfaceView view = second.findViewById(R.id.surface_scan);
        // The shadow surface does not call its callbacks by itself, so surfaceCreated is fired by
        // hand before the camera is used.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(view.getHolder());
        Camera.Parameters parameters = second.camera.getParameters();
        parameters.setPreviewSize(200, 200);
        second.camera.setParameters(parameters);
        // The frame has the NV21 size, 200 × 200 × 3 / 2 = 60000 bytes. The first 40000 are
        // luminance, taken from the low byte of each code pixel or set to 255 for a blank frame,
        // and the chroma bytes stay 0.
        byte[] frame = new byte[200 * 200 * 3 / 2];
        for (int i = 0; i < 200 * 200; i++)
            frame[i] = (byte) (code == null ? 255 : code.getPixel(i % 200, i / 200) & 0xFF);
        shadowOf(second.camera).invokePreviewCallback(frame);
        assertTrue(second.isFinishing());
        // The scan result goes back to the platform as a Result action with the request code, the
        // result code and the activity's result intent.
        platform.doAction("Result", new Object[] {111, Activity.RESULT_OK, shadowOf(second).getResultIntent()});
        return platform.getState() + " " + platform.getResult()[0];
    }

    @Test
    public void qrInfoComesFromTheScanScreenOrAPickedImage() throws Exception {
        // In the returned text, 2 is the success state and 3 is failure. A failed scan leaves
        // result[0] holding the text of the scan before it.
        assertEquals("2 扫描 scanned", scan(CodeUtils.createImage("扫描 scanned", 200, 200, null)));
        assertEquals("3 扫描 scanned", scan(null)); // a frame without a code: the scan fails, with a toast
        assertNotNull(org.robolectric.shadows.ShadowToast.getLatestToast());

        // A QR image saved to the cache folder is picked through the button. The activity decodes
        // it and finishes with the text as its result.
        File png = new File(activity.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            CodeUtils.createImage("from image", 200, 200, null).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        second.get().findViewById(R.id.button_pick_image).performClick();
        Intent pick = shadowOf(second.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(second.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(second.get().isFinishing());
        Intent picked = shadowOf(second.get()).getResultIntent();
        // The picked result is handed in after a new getQrInfo, the same order as after a camera
        // scan.
        platform.doAction("getQrInfo", null);
        platform.doAction("Result", new Object[] {111, Activity.RESULT_OK, picked});
        assertEquals("2 from image", platform.getState() + " " + platform.getResult()[0]);

        // ThreeActivity makes a QR bitmap from the typed text and shows that same bitmap.
        ThreeActivity three = Robolectric.buildActivity(ThreeActivity.class).setup().get();
        three.editText.setText("made");
        three.button1.performClick();
        assertNotNull(three.mBitmap);
        assertSame(three.mBitmap, ((BitmapDrawable) three.imageView.getDrawable()).getBitmap());
    }

    @Test
    public void crashScreenShowsTheDialog() {
        // The crash screen shows a CrashDialog as soon as it starts and is not finishing.
        com.zenravio.game.CrashHandlerActivity crash = Robolectric.buildActivity(com.zenravio.game.CrashHandlerActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CrashDialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.dialog_confirm));
        assertFalse(crash.isFinishing());
    }

    @Test
    public void microFileUpdateDownloadsIntoTheGameFolder() throws Exception {
        // The arguments are the URL, the target name and three numeric strings. The file is
        // written into the game folder under the target name.
        platform.doAction("MicroFileUpdate", new Object[] {base + "/files/p.bin", "p.bin", "15", "15", "15"});
        assertEquals(Platform.State_Success, await());
        assertEquals("patch-bytes", new String(Files.readAllBytes(new File(platform.gameBaseDir + "p.bin").toPath())));
        // SdkGetRSize reports the 11 bytes received, and exactly one request reached /files/.
        assertEquals(11, platform.SdkGetRSize());
        assertEquals(1, requests.stream().filter(r -> r.contains("/files/")).count());
        assertEquals("true", platform.getResult()[0]);

        // downLoadPatch is cleared before the second update. That update fails on the 500 and
        // leaves no m.bin behind.
        platform.downLoadPatch = null;
        platform.doAction("MicroFileUpdate", new Object[] {base + "/files/missing", "m.bin"});
        assertEquals(Platform.State_Fail, await());
        assertFalse(new File(platform.gameBaseDir + "m.bin").exists());
    }

    @Test
    public void upzipPatchChecksTheZipAndItsFiles() throws Exception {
        String dir = platform.gameBaseDir;
        byte[] file = "new content".getBytes();
        // The manifest lists each file as its path with a leading slash, a comma and its
        // lower-case MD5.
        String fileMd5 = MD5Util.MD5("new content").toLowerCase();
        File zip = new File(dir + "temp/p1/patch.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("res/a.txt"));
            z.write(file);
            z.putNextEntry(new ZipEntry("fileMD5AndPath.txt"));
            z.write(("/res/a.txt," + fileMd5).getBytes());
        }
        // A wrong MD5 for the zip itself fails the unpack and deletes the zip, so the zip is
        // written again for the second try.
        platform.doAction("upzipPatch", new Object[] {"temp/p1/patch.zip", "wrong"});
        assertEquals(Platform.State_Fail, await());
        assertFalse(zip.exists());

        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("res/a.txt"));
            z.write(file);
            z.putNextEntry(new ZipEntry("fileMD5AndPath.txt"));
            z.write(("/res/a.txt," + fileMd5).getBytes());
        }
        // With the zip's real MD5, the entries are unpacked relative to the game folder, res/a.txt
        // included.
        platform.doAction("upzipPatch", new Object[] {"temp/p1/patch.zip", FileManager.getFileMD5(zip.getPath())});
        assertEquals(Platform.State_Success, await());
        assertEquals("true", platform.getResult()[0]);
        assertEquals("new content", new String(Files.readAllBytes(new File(dir + "res/a.txt").toPath())));
    }

    @Test
    public void requestsGetAndPostAndTheNetCheck() throws Exception {
        answer = "{\"ok\":1}";
        // A GET with the json type, a timeout and a header pair. It finishes before doAction
        // returns, with the body in result 0 and the response headers, holding the X-Test value,
        // in result 1.
        platform.doAction("requestGetData", new Object[] {base + "/data", "", "json", "3000", "2", "h1", "v1"});
        assertEquals(Platform.State_Success, platform.getState());
        assertEquals("{\"ok\":1}", platform.getResult()[0]);
        assertTrue(platform.getResult()[1].toString().contains("yes"));
        // A POST sends a=1 as its body, as the recorded request shows.
        platform.doAction("requestPostData", new Object[] {base + "/data", "a=1", "json", "3000"});
        assertEquals(Platform.State_Success, platform.getState());
        assertTrue(requests.get(requests.size() - 1).startsWith("POST /data") && requests.get(requests.size() - 1).endsWith("a=1"));
        // A 500 answer fails even with the text type.
        platform.doAction("requestGetData", new Object[] {base + "/broken", "", "text"});
        assertEquals(Platform.State_Fail, platform.getState());
        // A json request fails when the body does not parse.
        answer = "not json";
        platform.doAction("requestPostData", new Object[] {base + "/data", "a=1", "json"});
        assertEquals(Platform.State_Fail, platform.getState());

        // The reachability check runs off the main thread. A server that answers gives true, and a
        // refused port still ends in success, but with false.
        platform.doAction("isNetAddressable", new Object[] {base + "/data"});
        assertEquals(Platform.State_Success, await());
        assertEquals("true", platform.getResult()[0]);
        platform.doAction("isNetAddressable", new Object[] {"http://127.0.0.1:1/"});
        assertEquals(Platform.State_Success, await());
        assertEquals("false", platform.getResult()[0]);
    }

    @Test
    public void dataTrackingReportsSignsAndRetries() throws Exception {
        // Building the Platform in boot sent an activity report, so the test waits for it to
        // arrive.
        for (int i = 0; i < 300 && requests.stream().noneMatch(r -> r.contains("/log/active")); i++)
            Thread.sleep(10);
        String active = requests.stream().filter(r -> r.contains("/log/active")).findFirst().get();
        // The sign header is the MD5 of the raw query followed by NewDataTracking.md5Key.
        String query = active.substring(active.indexOf('?') + 1, active.indexOf(" sign="));
        assertTrue(active.contains("sign=" + MD5Util.MD5(query + NewDataTracking.md5Key) + " "));
        Thread.sleep(200);
        requests.clear();
        // A second Platform on the same activity must send no further activity report within 300
        // ms.
        new Platform(activity, action -> { });
        Thread.sleep(300);
        assertTrue(requests.toString(), requests.stream().noneMatch(r -> r.contains("/log/active")));

        // ret 1 is a failed answer, so the LevelUp event stays stored for a retry; its level=12 is
        // form-encoded into the query as level%3D12. Login fails the same way.
        answer = "{\"ret\":\"1\"}";
        platform.doAction("DataTracking", new Object[] {"LevelUp", "false", "level", "12"});
        for (int i = 0; i < 300 && requests.stream().noneMatch(r -> r.contains("/log/common/LevelUp")); i++)
            Thread.sleep(10);
        String event = requests.stream().filter(r -> r.contains("/log/common/LevelUp")).findFirst().get();
        assertTrue(event.contains("level%3D12"));
        platform.doAction("DataTracking", new Object[] {"Login", "false"});
        Thread.sleep(300);

        answer = "{\"ret\":\"0\"}";
        requests.clear();
        platform.checkFailedReportRunnable.run(); // what the ten-minute retry timer runs
        for (int i = 0; i < 300 && requests.stream().noneMatch(r -> r.contains("/log/common/LevelUp")); i++)
            Thread.sleep(10);
        // Every request resent with the ret 0 answer must still carry a valid signature for its
        // own query.
        assertTrue(requests.stream().anyMatch(r -> r.contains("/log/common/LevelUp")));
        Thread.sleep(200);
        for (String retried : requests) {
            query = retried.substring(retried.indexOf('?') + 1, retried.indexOf(" sign="));
            assertTrue(retried, retried.contains("sign=" + MD5Util.MD5(query + NewDataTracking.md5Key) + " "));
        }
        requests.clear();
        // Once a retry has succeeded, the stored event is gone, so checking again sends no
        // LevelUp.
        NewDataTracking.checkFailedReportedData();
        Thread.sleep(300);
        assertTrue(requests.stream().noneMatch(r -> r.contains("/log/common/LevelUp")));

        Platform.activity.getApplicationInfo().targetSdkVersion = 22; // records then live on the shared storage root
        // A record is written and read back while the target SDK is 22. The target SDK is set back
        // to 34 afterwards.
        FileRecord.saveFileRecord("old", "target");
        assertEquals("target", FileRecord.readFileRecordMap().get("old"));
        Platform.activity.getApplicationInfo().targetSdkVersion = 34;
    }

    @Test
    public void systemSettingOpensTheAppSettings() {
        // SystemSetting opens the app-management settings screen and reports success at once.
        platform.doAction("SystemSetting", null);
        assertEquals("android.settings.MANAGE_APPLICATIONS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Platform.State_Success, platform.getState());
    }
}
