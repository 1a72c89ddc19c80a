// Stand-in for the channel SDK (com.ly.sdk.LYSDK: sign-in and billing, not served). It answers
// every sign-in as not signed in and every payment as unpaid, a moment later on the main thread,
// as the real SDK answers from its own screens; only a test's own call may set a user.
// The lifecycle calls only print a line.
package com.ly.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

public class LYSDK {
    public interface Callback {
        /** ok: signed in or paid; data: the user id or the order id. */
        void onResult(boolean ok, String data);
    }

    private static final LYSDK instance = new LYSDK();
    private String user;

    public static LYSDK getInstance() {
        return instance;
    }

    /** For tests only. */
    public void setUser(String user) {
        this.user = user;
    }

    private void answer(final Callback callback, final boolean ok, final String data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(ok, data);
            }
        });
    }

    public void init(Activity activity) {
        System.out.println("LYSDK init");
    }

    public void login(Activity activity, Callback callback) {
        answer(callback, user != null, user);
    }

    public void logout() {
        user = null;
    }

    public void pay(Activity activity, String orderId, int price, Callback callback) {
        answer(callback, false, orderId);
    }

    public void submitExtraData(String type, String data) {
        System.out.println("LYSDK " + type + " " + data);
    }

    public void onConfigurationChanged(Configuration configuration) {
        System.out.println("LYSDK onConfigurationChanged");
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        System.out.println("LYSDK onRequestPermissionResult " + requestCode);
    }

    public void onLifecycle(String event) {
        System.out.println("LYSDK " + event);
    }

    public void onNewIntent(Intent intent) {
        System.out.println("LYSDK onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("LYSDK onActivityResult " + requestCode);
    }
}
