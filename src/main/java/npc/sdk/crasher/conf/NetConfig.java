/*
 * Builds the crash server's addresses from one stored base URL and reads the device's network
 * state.
 */
package npc.sdk.crasher.conf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The crash server's address and the device's network.
 */
public class NetConfig {
    private static String protocol = "";

    /** The crash server's base URL. */
    public static void setProtocol(String url) {
        protocol = url;
    }

    /** The submission address under path; registration swaps "submore" for "register". */
    public static String hostProtocol(String path) {
        // Example: base B and "/cpi/crash" give B + "/cpi/crash/submore"; before setProtocol the
        // base is empty.
        return protocol + path + "/submore";
    }

    public static String getIsp(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service gives "".
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static boolean netConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network means not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
