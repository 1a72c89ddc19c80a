/*
 * Builds GameActivity from a given intent and walks it through create, start, post-create, resume
 * and visible. run advances real time and the main looper together, so the game's threads and
 * main-thread tasks both progress.
 */
package com.sdk.npc.game;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PersistableBundle;
import android.app.Instrumentation;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts GameActivity as Android does for a persistAcrossReboots, landscape activity, on a device
 * with storage.
 */
public class Launch {
    public static ActivityController<GameActivity> game(Intent intent) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent);
        GameActivity activity = controller.get();
        // The manifest's screenOrientation is copied onto the activity before create.
        activity.setRequestedOrientation(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        // onCreate is called through Instrumentation with a PersistableBundle, the form used for
        // persistAcrossReboots activities, instead of through controller.create().
        Instrumentation instrumentation = ReflectionHelpers.getField(controller.get(), "mInstrumentation");
        instrumentation.callActivityOnCreate(controller.get(), null, new PersistableBundle());
        return controller.start().postCreate(null).resume().visible();
    }

    /** Lets the game's threads run while the main looper's clock moves on. */
    public static void run(long millis) throws InterruptedException {
        // Steps are 50 ms and the loop rounds up, so a millis of 120 runs three steps, 150 ms in
        // all.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            // The sleep lets real threads run, and idleFor runs the main-looper tasks that fall
            // due in that slice.
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
        }
    }
}
