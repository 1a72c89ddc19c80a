/*
 * Opens the camera once the preview surface exists and releases it when the surface is destroyed.
 * Each preview frame goes to CodeUtils.analyzeFrame. The first answer, success or failure, sets
 * the result and finishes the screen. An image picked from the gallery comes back through
 * onActivityResult and is returned as its Uri.
 */
package com.zenravio.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.zenravio.library_npc.R;

/**
 * The scan screen that QrCodeTools opens. A camera preview frame is read for a code: its text goes
 * back as result_type 1 with result_string, a frame without one as result_type 2. Picking an image
 * goes back as result_string "image" with the image's Uri; QrCodeTools decodes it.
 */
public class SecondActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; null while no preview runs.
     */
    public Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        // Below API 23 the camera permission is granted at install, so it is requested only from
        // 23 up.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        }
        ((SurfaceView) findViewById(R.id.surface_scan)).getHolder().addCallback(this);
        findViewById(R.id.button_pick_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                // QrCodeTools.REQUEST_IMAGE is the code that onActivityResult checks to recognise
                // this answer.
                startActivityForResult(pick, QrCodeTools.REQUEST_IMAGE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera opens when the screen is made again with the permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // The preview callback is set before startPreview, so the first frame is already
            // analysed.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Without a camera, picking an image still works.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is removed before release, so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.release();
            // Cleared so that a repeated surfaceDestroyed does not release the camera twice.
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // analyzeFrame needs the current preview width and height to read the raw frame bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        CodeUtils.analyzeFrame(data, size.width, size.height, new CodeUtils.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap bitmap, String result) {
                answer(1, result);
            }

            @Override
            public void onAnalyzeFailed() {
                // Either outcome calls answer, so the first analysed frame decides the result and
                // ends the screen.
                answer(2, "");
            }
        });
    }

    /**
     * Both extras are always set; the caller tells the cases apart by result_type.
     */
    private void answer(int type, String text) {
        Intent result = new Intent();
        result.putExtra("result_type", type);
        result.putExtra("result_string", text);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a different request code leaves the screen open for scanning.
        if (requestCode == QrCodeTools.REQUEST_IMAGE && resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            result.putExtra("result_string", "image");
            // The Uri travels as the intent data rather than as an extra, and result_type is not
            // set in this case.
            result.setData(data.getData());
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
