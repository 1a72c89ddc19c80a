package com.zenravio.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenravio.library_npc.R;

/**
 * The scan screen that QrCodeTools opens. Without a camera it offers picking an image, which goes
 * back to the caller as result_string "image" with the image's Uri; QrCodeTools decodes it.
 */
public class SecondActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        findViewById(R.id.button_pick_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, QrCodeTools.REQUEST_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == QrCodeTools.REQUEST_IMAGE && resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            result.putExtra("result_string", "image");
            result.setData(data.getData());
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
