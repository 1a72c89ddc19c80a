/*
 * Logs the current kind of network each time a broadcast arrives, reading the active connection
 * through ConnectivityManager.
 */
package npc.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import platform.datatracking.LogUtil;

/**
 * Follows the network changes and tells the network type.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs; nothing is stored or passed on.
        LogUtil.info("SdkInvoker", "network:" + NetState(context));
    }

    /** "0" without a network, "1" on Wi-Fi, "2" on a mobile network, "3" on another one. */
    public String NetState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No manager, no active network, or one not yet connected all give "0".
        if (info == null || !info.isConnected())
            return "0";
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return "1";
        // Any type besides Wi-Fi and mobile, such as Ethernet, gives "3".
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "2" : "3";
    }
}
