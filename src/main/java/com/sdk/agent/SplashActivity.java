/*
 * Launch screen that hides the system bars and then hands off at once to GameActivity, finishing
 * itself so it leaves the back stack. It also holds a permission path: checkPersissions asks for
 * storage and phone-state access on API 23+, checkAndRequestPermissions requests only the ones not
 * yet granted, and onRequestPermissionsResult continues to the game whether or not they were
 * granted.
 */
package com.sdk.agent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import com.sdk.npc.game.GameActivity;

import java.util.ArrayList;

public class SplashActivity extends Activity {

    private static final int PERMISSON_CODE = 220190430;

    /**
     * 5638 is 4096 + 1024 + 512 + 4 + 2, the sum of the five flag values named below.
     */
    public static int getFullScrrenState()
    {
        // IMMERSIVE_STICKY | LAYOUT_FULLSCREEN | LAYOUT_HIDE_NAVIGATION | FULLSCREEN | HIDE_NAVIGATION
        return 5638;
    }
    public void hideNavigationBar() {

        // On API 28+ the cutout mode is set too. API 19 and up gets the visibility flags.
        if(Build.VERSION.SDK_INT>=28)
        {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= 19) {

            int uiflags = getWindow().getDecorView().getSystemUiVisibility();
            int state = getFullScrrenState();

            // Setting visibility only when it differs avoids re-applying identical flags each time
            // this runs.
            if (uiflags != state) {
                getWindow().getDecorView().setSystemUiVisibility(state);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideNavigationBar();
        skipToGame();
    }

    private boolean checkAndRequestPermissions(ArrayList<String> persissions) {


        // An empty list collects no denials and returns true at once.
        ArrayList<String> permissionList = new ArrayList<String>(persissions);
            ArrayList<String> deniedPermission = new ArrayList<>();
            for (String permission : permissionList) {
                int permissonCheckState = ContextCompat.checkSelfPermission(this, permission);
                if (permissonCheckState != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(permission);
                }
            }
            // Returns true only when every listed permission is already granted; otherwise the
            // denied ones are requested on API 23+ (nothing is requested below that) and false
            // tells the caller to wait for onRequestPermissionsResult with PERMISSON_CODE.
            if (deniedPermission.size() == 0) {
                return true;
            } else {
                String[] permisson = deniedPermission.toArray(new String[0]);

                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(permisson,PERMISSON_CODE);
                }
            }

        return false;
    }

    private boolean checkPersissions()
    {
        boolean permissionResult = true;
        // Below API 23 permissions are granted at install time, so the result stays true without
        // any check.
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            permissions.add("android.permission.READ_PHONE_STATE");

            permissionResult = checkAndRequestPermissions(permissions);
        }

        return permissionResult;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSON_CODE:
                // Only the first grant result is inspected, and both branches call skipToGame, so
                // a denial never blocks entry to the game; other request codes are ignored.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("sdki","onRequestPermissionsResult: suc");
                    skipToGame();
                } else {
                    // Permission Denied
                    skipToGame();
                }
                break;
        }
    }

    public void skipToGame()
    {
        Intent intent = new Intent(SplashActivity.this,com.sdk.npc.game.GameActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the game does not return
        // here.
        finish();
    }
}
