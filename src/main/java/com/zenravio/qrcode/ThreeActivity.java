/*
 * Screen for generating a QR code from typed text. button1 encodes the input as a 400x400 image,
 * stores it in mBitmap and shows it; button reshows the stored mBitmap. Both reject empty input
 * with a toast and clear the field otherwise.
 */
package com.zenravio.qrcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenravio.library_npc.R;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * 创建二维码的页面
 */
public class ThreeActivity extends AppCompatActivity {
  public EditText editText = null;
  public Button button = null;
  public Button button1 = null;
  public ImageView imageView = null;
  public Bitmap mBitmap = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_three);
    initView();
  }

  private void initView() {
    editText = (EditText) findViewById(R.id.edit_content);
    button = (Button) findViewById(R.id.button_content);
    button1 = (Button) findViewById(R.id.button1_content);
    imageView = (ImageView) findViewById(R.id.image_content);

    button.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // This button draws nothing new: it shows whatever mBitmap holds, which is null until
        // button1 has succeeded once, so the image view is cleared in that case.
        if (TextUtils.isEmpty(editText.getText().toString())) {
          Toast.makeText(ThreeActivity.this, "您的输入为空!", Toast.LENGTH_SHORT).show();
        } else {
          editText.setText("");
          imageView.setImageBitmap(mBitmap);
        }
      }
    });

    button1.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String content = editText.getText().toString();
        if (TextUtils.isEmpty(content)) {
          Toast.makeText(ThreeActivity.this, "您的输入为空!", Toast.LENGTH_SHORT).show();
        } else {
          // The field is cleared before encoding, but content already holds the text read above,
          // so the code is still built from it.
          editText.setText("");
          /**
           * 第一个参数是传入的content字符串
           * 第二第三个参数分别是创建出的二维码的宽高
           * 第四个参数是传入的二维码中间需要插入的头像，如果为null 则表示不需要插入
           */
          mBitmap = CodeUtils.createImage(content, 400, 400, null);
          imageView.setImageBitmap(mBitmap);
        }
      }
    });

  }
}
