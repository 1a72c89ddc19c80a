/*
 * Process-wide startup hook that initialises ZXing display settings with the application context.
 */
package com.zenravio.qrcode;

import android.app.Application;

import com.uuzuche.lib_zxing.activity.ZXingLibrary;

public class MApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    ZXingLibrary.initDisplayOpinion(this);
  }
}
