// Stand-in for the QR code library's ZXingLibrary (com.uuzuche.lib_zxing, not served): the
// library sizes its own scan screen by the display density; nothing here reads it.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    /**
     * Empty here and ignores the context, while the library's version stores the display's density
     * and screen size from it.
     */
    public static void initDisplayOpinion(Context context) {
    }
}
