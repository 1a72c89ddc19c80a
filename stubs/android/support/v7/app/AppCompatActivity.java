// Stand-in for the Android support library's AppCompatActivity (served only as an AAR that needs
// an Android build): the framework's own Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * This adds nothing to Activity, unlike the library class, which brings the support action bar and
 * theme handling.
 */
public class AppCompatActivity extends Activity {
}
