/*
 * Boots the app the way a launcher would and dumps what it ends up showing, as a manual smoke run
 * with no assertions.
 */
package com.sdk.agent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import com.sdk.npc.game.GameActivity;
import com.sdk.npc.game.Launch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app on Robolectric, the Android host here: SplashActivity, then the GameActivity it
 * asks for, with storage mounted; the game's threads run for three seconds; then it prints the
 * activities and the window's views. Config prints each setting as it is set. Run it with the
 * command in the README; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static void print(View view, String indent) {
        // Views without an id print no suffix; the others show their resource entry name.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getName() + id + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // Walks the view tree depth-first, indenting two more spaces per level.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    @Test
    public void start() throws Exception {
        // Storage is mounted first, because without it GameActivity only shows its info dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric records the next activity instead of starting it, so the intent is taken
        // from the splash and passed to Launch.game.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("activity: SplashActivity" + (splash.isFinishing() ? " (finished)" : "") + " -> " + next.getComponent().getClassName());
        GameActivity game = Launch.game(next).get();
        // run sleeps in real time and also advances the main looper, so both the game's own
        // threads and posted messages make progress.
        Launch.run(3000);
        System.out.println("activity: " + game.getClass().getName() + (game.isFinishing() ? " (finished)" : " (running)"));
        System.out.println("window:");
        print(game.getWindow().getDecorView(), "  ");
    }
}
