// Stand-in for the QR code library's ZXingLibrary (com.uuzuche.lib_zxing, not served): keeps the
// display density that the library's scan screen sizes itself by.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    public static float density = 1f;

    public static void initDisplayOpinion(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }
}
