// Stand-in for the Android support library's ActivityCompat (served only as an AAR that needs an
// Android build): hands on to the framework's own methods.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This calls the API 23 method directly, whereas the library checks the API level first.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
