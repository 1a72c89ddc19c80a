// Stand-in for the QR code library's CodeUtils (com.uuzuche.lib_zxing, not served): makes and
// reads QR codes, from an image file or a camera preview frame, by handing the work on to
// com.google.zxing:core.
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

public class CodeUtils {
    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap bitmap, String result);

        void onAnalyzeFailed();
    }

    /** A w by h QR code of the text in UTF-8 (every caller passes no logo); null on failure. */
    public static Bitmap createImage(String text, int w, int h, Bitmap logo) {
        try {
            // The logo argument is ignored, so no logo is drawn, unlike the library's createImage,
            // which overlays a non-null logo in the middle of the code.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    public static void analyzeBitmap(String path, AnalyzeCallback callback) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            callback.onAnalyzeFailed();
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        analyze(new RGBLuminanceSource(w, h, pixels), bitmap, callback);
    }

    /** Reads a camera preview frame (NV21: its first width * height bytes are the luminance); no bitmap is made of it. */
    public static void analyzeFrame(byte[] data, int width, int height, AnalyzeCallback callback) {
        analyze(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false), null, callback);
    }

    private static void analyze(LuminanceSource source, Bitmap bitmap, AnalyzeCallback callback) {
        try {
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            callback.onAnalyzeSuccess(bitmap, text);
        } catch (Exception e) {
            callback.onAnalyzeFailed();
        }
    }
}
