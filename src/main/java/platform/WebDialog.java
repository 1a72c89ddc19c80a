/*
 * Shows a URL in a WebView inside a sized dialog, with an optional title bar holding a close
 * button. Sizing and title visibility come from static fields that setDimensions changes for every
 * dialog created afterward. onCreate builds a vertical layout, title first and then the WebView,
 * and sizes it to the display minus margins scaled by density. DialogWebViewClient then steers
 * navigation: it closes the dialog on two fixed result paths or on any load error, hands four URL
 * schemes to other apps, and reloads every other URL inside the WebView with a Referer header.
 */
package platform;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenravio.library_npc.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import platform.datatracking.CAConstants;
import platform.datatracking.LogUtil;

public class WebDialog extends Dialog {

	/**
	 * Width and height in dp subtracted from the display size. They are static, so every instance
	 * shares them.
	 */
	static float[] DIMENSIONS_DIFF_LANDSCAPE = { 80, 80 };
	static float[] DIMENSIONS_DIFF_PORTRAIT = { 80, 80 };
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	static final int MARGIN = 1;
	static final int BLUE = 0xFF6D84B4;
	static final String DISPLAY_STRING = "touch";
	static final int PADDING = 1;
	static String TAG = "SdkInvoker";
	public static boolean showTitile = true;
	private String mUrl;
	private ProgressDialog mSpinner;
	private LinearLayout mContent;
	private TextView mTitle;
	private WebView mWebView;
	/**
	 * Sent with every navigation that DialogWebViewClient loads inside the dialog. It holds only
	 * the Referer header.
	 */
	final Map extraHeaders = new HashMap();
	public Context context;

	/**
	 * 功能:设置对话框与屏幕的宽高差 args[1]、args[2]，以及是否显示标题 args[3]
	 * 
	 * @param args
	 *            void
	 */
	public static void setDimensions(Object[] args) {
		// args[0] is ignored, and arrays shorter than four leave everything unchanged. args[1] and
		// args[2] must be integer strings or parseInt throws. For example,
		// {"x","100","60","false"} sets both arrays to {100, 60} and hides the title.
		if (args.length >= 4) {
			LogUtil.debug(TAG, Arrays.toString(args));
			float dx = Integer.parseInt((String) args[1]);
			float dy = Integer.parseInt((String) args[2]);
			DIMENSIONS_DIFF_LANDSCAPE = new float[] { dx, dy };
			DIMENSIONS_DIFF_PORTRAIT = new float[] { dx, dy };

			showTitile = Boolean.parseBoolean((String) args[3]);
		}
	}

	public WebDialog(Context context, String url) {
		// The theme is looked up by name, and getID yields 0 if it is missing.
		super(context, CommonTool.getID(context, "panda0_web_dialog", "style"));
		LogUtil.debug("SdkInvoker", "" + CommonTool.getID(context, "panda0_web_dialog", "style"));
		this.context = context;
		mUrl = url;
		extraHeaders.put("Referer", CAConstants.URL_Pay_wxh5_Referer);

	}

	private void setUpTitle() {
		View titleView = LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_webdialog_title, null);

		ImageView imageView = (ImageView) titleView.findViewById(R.id.iamge_webdialog_exit);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mContent.addView(titleView);
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		// Set before loadUrl so that callbacks for the first page already reach
		// DialogWebViewClient.
		mWebView.setWebViewClient(new DialogWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		System.out.println(" mURL = " + mUrl);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);

		mContent.addView(mWebView);
		mWebView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewDetachedFromWindow(View v) {

			}

			@Override
			public void onViewAttachedToWindow(View v) {

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(CommonTool.getString(getContext(), "panda0_web_loading"));
		mContent = new LinearLayout(getContext());

		Configuration c = getContext().getResources().getConfiguration();
		int orientation = c.orientation;
		mContent.setOrientation(LinearLayout.VERTICAL);
		// The title is added before the WebView so that it sits above it in the vertical layout.
		if (showTitile) {
			setUpTitle();
		}
		setUpWebView();

		// dialog 大小
		Display d = getWindow().getWindowManager().getDefaultDisplay();
		float scale = getContext().getResources().getDisplayMetrics().density;

		// orientation 2 is Configuration.ORIENTATION_LANDSCAPE.
		float[] dimensions = orientation == 2 ? DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT;

		// The dp margins are converted to pixels with rounding. With width 1080 px, density 3 and
		// a margin of 80, 80*3+0.5 = 240.5 is cast to 240, so the dialog is 840 px wide.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(d.getWidth() - (int) (dimensions[0] * scale + 0.5F), d.getHeight() - (int) (dimensions[1] * scale + 0.5F));
		addContentView(mContent, params);
	}

	private class DialogWebViewClient extends WebViewClient {
		public DialogWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.info(TAG, url);
			// Returning false lets the WebView load the URL itself.
			if (url == null) {
				return false;
			}

			// These two result paths close the dialog instead of loading.
			if (url.endsWith("Static/Platform/V1/AliPay/RM.php")) {
				dismiss();
				return true;
			}

			if (url.contains("Static/Platform/V1/AliPay/RW.php")) {
				dismiss();
				return true;
			}

			LogUtil.info(TAG, "web view url:" + url);
			try {
				// These schemes go to another app through ACTION_VIEW. If startActivity throws,
				// for example when no app handles the scheme, false is returned and the WebView
				// tries to load the URL itself.
				if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("mailto:") || url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(intent);
					dismiss();
					return true;
				}

			} catch (Exception e) {
				return false;
			}
			// Loads the URL with the Referer header and returns true, which stops the WebView's
			// own load, so the page is requested once, with the header.
			view.loadUrl(url, extraHeaders);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hides the loading spinner once any page finishes.
			mSpinner.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogUtil.info(TAG, "webview onPageStarted");
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LogUtil.info(TAG, "onReceivedError:" + errorCode + " " + description + " " + failingUrl);
			// Any load error closes the whole dialog.
			dismiss();
		}
	}
}
