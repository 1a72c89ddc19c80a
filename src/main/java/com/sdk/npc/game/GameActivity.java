/*
 * Full-screen game activity built on the engine's Application base class, relaying Android
 * callbacks to two SDK layers. Configuration changes and every permission result go to the LYSDK
 * singleton, while Back presses and focus changes go to the SDK held by Platform._this. On
 * creation it hides the system bars and requests INTERNET under request code 2000, whose result it
 * also handles itself.
 */
package com.sdk.npc.game;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;

import com.ly.sdk.LYSDK;
import com.zenravio.engine10.Application;

import platform.Platform;
import platform.datatracking.LogUtil;

public class GameActivity extends Application {
	/**
	 * Same 5638 flag mask as the splash screen, reapplied here because each activity has its own
	 * window.
	 */
	public static int getFullScrrenState()
	{
		// IMMERSIVE_STICKY | LAYOUT_FULLSCREEN | LAYOUT_HIDE_NAVIGATION | FULLSCREEN | HIDE_NAVIGATION
		return 5638;
	}

	public void hideNavigationBar() {

		if(Build.VERSION.SDK_INT>=28)
		{
			WindowManager.LayoutParams lp = this.getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			this.getWindow().setAttributes(lp);
		}

		if (Build.VERSION.SDK_INT >= 19) {

			int uiflags = getWindow().getDecorView().getSystemUiVisibility();
			int state = getFullScrrenState();

			// Skips the call when the window already has exactly this mask.
			if (uiflags != state) {
				getWindow().getDecorView().setSystemUiVisibility(state);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);

		// The SDK is notified after the base class has handled the change.
		LYSDK.getInstance().onConfigurationChanged(configuration);
	}

	@Override
	public void onCreate(Bundle bundle, PersistableBundle persistentState) {
		super.onCreate(bundle, persistentState);
		hideNavigationBar();

		// The answer comes back through onRequestPermissionsResult with code 2000.
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.INTERNET}, 2000);
	}

	@Override protected void onRestart() {
		super.onRestart();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// LYSDK sees every result before the code-2000 check, including codes this class does not
		// handle.
		LYSDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
		if (2000 == requestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//同意了申请的权限
				LogUtil.info("SdkInvoker","同意网络权限");
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AlertDialog dialog = new AlertDialog.Builder(this).setMessage("权限说明书")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(GameActivity.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										2000);
							}
						}).setNegativeButton("取消",null).create();
				dialog.show();
			}
		}


	}

	@Override
	public void onAttachedToWindow() {
		// Only logs; nothing else happens on attach.
		LogUtil.info("SdkInvoker","onAttachedToWindow");
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		// The base handling runs before the platform SDK is told of the Back press.
		Platform._this.getSdk().onBackPressed();
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Platform._this.getSdk().onWindowFocusChanged(hasFocus);
	}
}
