// Stand-in for the Android support library's ContextCompat (served only as an AAR that needs an
// Android build): hands on to the framework's own method.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // This uses the API 23 framework call, whereas the library calls checkPermission with its
        // own pid and uid.
        return context.checkSelfPermission(permission);
    }
}
