/*
 * Bridges the app to a ZXing-based scanner and generator. getQrcode opens SecondActivity for a
 * result and keeps the callback in a static field; the host activity must forward its
 * onActivityResult to the static method here, which reads the returned extras and reports through
 * that callback. createQrCode draws a 400x400 code from text.
 */
package com.zenravio.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.uuzuche.lib_zxing.activity.CodeUtils;

public class QrCodeTools {

	private static QrCodeTools tool = null;
	/**
	 * Created on first call and reused afterwards.
	 */
	public static QrCodeTools getInstance()
	{
		if(tool==null)
		{
			tool = new QrCodeTools();
		}

		return tool;
	}

	public static final int REQUEST_IMAGE = 112;
	static String TAG = "sdkinvoker";

	public void saveBitmap(Activity activity,Bitmap bitmap)
	{
	}

	public interface Callback
	{
		void succer(String resoult);

		void error(String msg);
	}

	public static final int REQUEST_CODE = 111;
	static Callback callbak;

	public void getQrcode(Activity activity,Callback callbak)
	{
		Intent intent = new Intent(activity, SecondActivity.class);
		/**
		 * 打开扫描界面扫描条形码或二维码
		 */
		activity.startActivityForResult(intent, REQUEST_CODE);
		// Static, so a later getQrcode call replaces the callback any pending scan will report to.
		QrCodeTools.callbak = callbak;
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult: requestCode:"+requestCode);
		if(requestCode==REQUEST_CODE)
		{
			// Missing data or missing extras end here with no callback call.
			if (null != data) {
				Bundle bundle = data.getExtras();
				if (bundle == null) {
					return;
				}
				Log.d("RESULT_STRING", "onActivityResult: "+bundle.getString("result_string"));
				// A result_string of "image" means a picture was picked; its Uri is resolved to a
				// file path and decoded, with decode failures and exceptions both reported as
				// error with an empty message.
				if (bundle.getString("result_string").equalsIgnoreCase("image")) {
					Uri uri = data.getData();
					try {

						Log.d(TAG, "onActivityResult: "+ImageUtil.getImageAbsolutePath(activity,uri));
						CodeUtils.analyzeBitmap(ImageUtil.getImageAbsolutePath(activity,uri), new CodeUtils.AnalyzeCallback() {
							@Override
							public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
								callbak.succer(result);
							}

							@Override
							public void onAnalyzeFailed() {
								callbak.error("");
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						callbak.error("");
					}

				} else {
					// Otherwise result_type 1 carries the scanned text and 2 signals failure; any
					// other value triggers no callback.
					if (bundle.getInt("result_type") == 1) {
						String resoutl = bundle.getString("result_string");
						callbak.succer(resoutl);
					} else if (bundle.getInt("result_type") == 2) {
						callbak.error("");
					}
				}
			}
		}
	}

	public Bitmap createQrCode(Activity activity,String text)
	{
		Bitmap mBitmap = CodeUtils.createImage(text, 400, 400, null);
		saveBitmap(activity,mBitmap);
		return mBitmap;
	}

}
