/*
 * Full-screen exit confirmation dialog without a title, whose two buttons forward to a Callback
 * supplied at construction. Confirm only calls exitListen and leaves the dialog open, so the
 * callback decides what happens next. Cancel calls cannelListen and then dismisses.
 */
package platform;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.zenravio.library_npc.R;

/**
 * 功能描述:  退出时候的弹出框
 */
public class CrashDialog extends Dialog {

	private Context mContext;
	private Button mConfirm;
	private Button mCancel;
	private Callback mback;
	public CrashDialog(Context context, int theme,Callback back) {
		super(context, theme);
		mContext = context;
		mback = back;
	}
	public CrashDialog(Context context,Callback back) {
		// Uses the library's ExitDialog style when no theme is passed.
		super(context, R.style.ExitDialog);
		mContext = context;
		mback = back;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.crash_dialog);
		setCanceledOnTouchOutside(false);
		// On API 19 and up, hides the navigation and status bars. IMMERSIVE_STICKY lets them
		// reappear briefly on a swipe and then hide again.
		if (Build.VERSION.SDK_INT >= 19) {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
		// 为按钮添加侦听器
		mConfirm = (Button) findViewById(R.id.dialog_confirm);
		mCancel = (Button) findViewById(R.id.dialog_cancel);
		mConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mback must be non-null, because both click handlers call it.
				mback.exitListen();
			}
		});
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mback.cannelListen();
				dismiss();
			}
		});
	}
	
	public static interface Callback {

		void exitListen();
		
		void cannelListen();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
