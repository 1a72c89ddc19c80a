/*
 * Prepares the host activity's window and records the screen size in Config. attach must run
 * before the content view is set, because window features can only be requested before content is
 * added. adjustScreenSize writes the surface size under both the real and the logical keys.
 */
package adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.Window;
import android.view.WindowManager;

import engine.Config;

/**
 * Start-up helpers of the game host: the window set-up and the render size.
 */
public final class AppBootstrap {
    /**
     * A full-screen window without a title; runs before setContentView.
     */
    public static void attach(AdaApplicationImp app) {
        app.requestWindowFeature(Window.FEATURE_NO_TITLE);
        app.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The game renders at the surface size; both the real and the logical screen sizes are
     * recorded for the image spaces.
     */
    public static void adjustScreenSize(Context context, Point size) {
        Config.set("RealScreenW", size.x);
        Config.set("RealScreenH", size.y);
        // The logical size equals the real size, so a 1280x720 surface gives both ScreenW and
        // RealScreenW 1280.
        Config.set("ScreenW", size.x);
        Config.set("ScreenH", size.y);
    }
}
