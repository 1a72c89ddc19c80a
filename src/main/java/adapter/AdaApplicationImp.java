/*
 * Hosts a game in an Android activity. It builds a frame layout holding a render view and a
 * text-input panel, then starts an update thread and a paint thread that loop over the render view
 * until the shared paused flag is set. Bridge calls such as postMessage, openUrl and playVideo set
 * resultState to 0 and post work to the UI handler, which opens an overlay and then sets
 * resultState to 1. Results are left in pendingResult and read once through getName2. overlayView
 * names the overlay that gets key events first. onStop sets paused, and onStart wakes both threads
 * from their long sleep through resumeThreads.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URLDecoder;

/**
 * Subclasses supply initGame, which onCreate runs after storage, AdaIO and AdaTask are set up but
 * before the render view and threads exist.
 */
public abstract class AdaApplicationImp extends Activity implements
		NativeBridge {
	/**
	 * whether the program runs in background
	 **/
	public volatile boolean paused;

	/**
	 * whether the program runs in background
	 **/
	public boolean isSuspended() {
		return paused;
	}

	public abstract Engine createEngine(RuntimeInfo context);

	public abstract void initGame();

	/**
	 * pause thread
	 **/
	public final void pauseThread() {
		// Sleeps for 9999999 ms, about 2.8 hours, so a paused thread costs nothing; resumeThreads
		// cuts the sleep short with interrupt, and the swallowed exception lets the caller's loop
		// check paused again.
		try {
			System.out.println("thread paused:"
					+ Thread.currentThread().getName());
			Thread.sleep(9999999);
		} catch (Exception exx) {
		}
	}

	/**
	 * update thread
	 **/
	public class UpdateThread extends Thread {
		/**
		 * Volatile so that the loop sees a change made by shutdown on the UI thread.
		 */
		public volatile boolean running = true;

		public UpdateThread() {
			setName("UpdateThread");
		}

		public void shutdown() {
			try {
				running = false;
				// The interrupt wakes the thread if it is asleep in pauseThread, so the loop can
				// see running is false; join then waits for it to exit, and any exception from
				// join is ignored.
				interrupt();
				join();
			} catch (Exception ex) {
			}
		}

		public void run() {
			// The loop adds no delay of its own between passes; each pass runs onUpdate and then
			// gameView.tick.
			while (running) {
				if (!paused) {
					onUpdate();
					gameView.tick();
				} else {
					// Returns after an interrupt or the full sleep, and the loop then checks
					// paused again.
					pauseThread();
				}
			}
		}
	}

	/**
	 * render thread
	 **/
	public class PaintThread extends Thread {
		public volatile boolean running = true;

		public PaintThread() {
			setName("PaintThread");
		}

		/**
		 * Stops the thread in the same way as UpdateThread.shutdown.
		 */
		public void shutdown() {
			try {
				running = false;
				interrupt();
				join();
			} catch (Exception ex) {
			}
		}

		public void run() {
			while (running) {
				if (!paused) {
					// runFrame runs here while tick runs on the update thread, so gameView is used
					// by both threads at once.
					gameView.runFrame();
				} else {
					pauseThread();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("Engine:0.0.7");
		// Without mounted external storage, onCreate only shows the info dialog and returns. No
		// layout, render view or threads are created, which is why onDestroy and resumeThreads
		// check for null.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			showInfoDialog();
			return;
		}

		rootLayout = new FrameLayout(this);
		AppBootstrap.attach(this);
		hideSystemUi();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The listener below acts only when this is landscape, and it flips between landscape and
		// reverse landscape.
		defaultOrientation = getRequestedOrientation();
		orientation = defaultOrientation;
		// -1 means no new orientation is waiting.
		pendingOrientation = -1;

		OrientationEventListener orientationEventListener = new OrientationEventListener(
				this, SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int rotation) {
				if (defaultOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					return;
				}

				int o = orientation;
				// Rotation is in degrees. For example, 90 gives reverse landscape and 270 gives
				// landscape. Angles near 0 or 180, and the sensor's unknown value, keep the
				// current orientation.
				if (rotation > 45 && rotation <= 135) {
					o = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else if (rotation > 225 && rotation <= 315) {
					o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}

				// A new orientation must hold for more than 500 ms. For example, rotation 90 first
				// seen at t=0 sets pending; at t=300 nothing happens; at t=600 it is applied.
				// Returning to the current orientation first clears pending.
				if (o != orientation) {
					if (pendingOrientation != o) {
						pendingOrientation = o;
						lastOrientationChange = System.currentTimeMillis();
					}

					if (System.currentTimeMillis() - lastOrientationChange > 500) {
						setRequestedOrientation(pendingOrientation);
						orientation = pendingOrientation;
					}
				} else {
					pendingOrientation = -1;
				}
			}
		};
		orientationEventListener.enable();

		// AdaIO and AdaTask are set up before initGame and before the threads start.
		AdaIO.initialize(this);
		AdaTask.start();

		initGame();

		// gameView must exist before the threads start, because their loops call it without a null
		// check.
		gameView = new RenderView(this);
		rootLayout.addView(gameView);

		updateThread = new UpdateThread();
		updateThread.setPriority(Thread.MAX_PRIORITY);
		updateThread.start();

		paintThread = new PaintThread();
		paintThread.setPriority(Thread.MAX_PRIORITY);
		paintThread.start();

		// Added last, so the panel sits above the render view. Its constructor hides it straight
		// away through finishInput(2).
		inputView = new TextInputView(this);
		rootLayout.addView(inputView);

		setContentView(rootLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("game onDestroy");

		// paintThread is created together with updateThread, so this one check covers both.
		if (updateThread != null) {
			updateThread.shutdown();
			paintThread.shutdown();
		}
		AdpcmSound.stopAll();
		if (gameView != null) {
			gameView.shutdown();
		}

		AdaTask.stop();
		// Ends the process after the threads, sounds, render view and task runner are stopped.
		System.exit(0);
	}

	@Override
	public void onPause() {
		System.out.println("onPause:" + paused);
		if (gameView != null) {
			// Only the render view is paused here; the threads keep running until onStop sets
			// paused.
			gameView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		System.out.println("onResume:" + paused);
		hideSystemUi();
		if (gameView != null) {
			gameView.resume();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		System.out.println("onStart:" + paused);
		super.onStart();
		resumeThreads();
	}

	@Override
	public void onStop() {
		System.out.println("onStop:" + paused);
		super.onStop();
		// This is the only place that sets paused. Each thread notices it on its next pass and
		// goes to sleep.
		paused = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While an overlay is open, it gets every key event. For the input panel, this lasts from
		// open until finishInput.
		if (overlayView != null) {
			return overlayView.onKeyDown(keyCode, event);
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// By default, back shows the exit dialog. A subclass that returns true from
			// shouldInterceptBack sends back press and release to gameView as
			// dispatchEvent(keyCode, true) and dispatchEvent(keyCode, false).
			if (shouldInterceptBack()) {
				gameView.dispatchEvent(keyCode, true);
			} else {
				showExitDialog();
			}

			// Back is always consumed, so the platform never closes the activity on its own.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (overlayView != null) {
			return overlayView.onKeyUp(keyCode, event);
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (shouldInterceptBack()) {
				gameView.dispatchEvent(keyCode, false);
			}

			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	public boolean shouldInterceptBack() {
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onUpdate() {
	}

	/**
	 * paused is true only after onStop, so the first onStart does nothing; without threads (no
	 * storage) there is nothing to wake.
	 */
	public void resumeThreads() {
		if (paused && updateThread != null) {
			paused = false;
			// The interrupts end the long sleep in pauseThread, so both loops resume at once.
			updateThread.interrupt();
			paintThread.interrupt();
		}
	}

	/**
	 * Created while the activity is constructed, so it runs posted work on the main thread. Bridge
	 * calls use it to touch views from other threads.
	 */
	public Handler handler = new Handler();
	/**
	 * The text the input panel was opened with; cancel returns it as the result.
	 */
	public String inputDefault;
	public int defaultOrientation;
	public FrameLayout rootLayout;
	public int orientation;
	public long lastOrientationChange;
	public int pendingOrientation;
	public RenderView gameView;
	public UpdateThread updateThread;
	public PaintThread paintThread;
	public TextInputView inputView;
	public WebOverlay webOverlay;
	public VideoOverlay videoOverlay;

	@Override
	public boolean invoke(String command, Object params, Object result) {
		return false;
	}

	public static final String lineSeparator = System
			.getProperty("line.separator");

	static public String getLineSeparator() {
		return lineSeparator;
	}

	/**
	 * Set to 0 as soon as a bridge request is made and to 1 once the UI handler has run it.
	 * getName2 returns null while it is 0.
	 */
	public int resultState = 0;

	@Override
	public String getName2() {
		// Hands out each result once. For example, after OK with "abc", the first call returns
		// "abc" and the next returns null until a new result arrives.
		String r = (resultState > 0 ? pendingResult : null);
		if (r != null) {
			pendingResult = null;
		}
		return r;
	}

	public String getStringResource(String name, String defType) {
		// An unknown name gives id 0, and getString then throws.
		int sid = getResources().getIdentifier(name, defType, getPackageName());
		return getString(sid);
	}

	@Override
	public void reset() {
		// Each hide is posted to the handler, so it takes effect later on the UI thread.
		hideInputView();
		hideWebOverlay();
		hideVideoOverlay();
	}

	@Override
	public void sendPacket(String name, int width, int height, byte[] pixels) {

		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int[] row = new int[width];

		for (int i = 0; i < height; ++i) {

			// Each row starts at i*width*4; for example, with width 3, row 2 starts at byte 24.
			for (int j = 0, cursor = i * width * 4; j < width; ++j) {

				// The & 0xFF turns the signed byte into 0..255.
				int red = pixels[cursor + 0] & 0xFF;
				int green = pixels[cursor + 1] & 0xFF;
				int blue = pixels[cursor + 2] & 0xFF;

				row[j] = 0xFF000000 | (red << 16) | (green << 8) | blue;

				cursor += 4;
			}

			b.setPixels(row, 0, width, 0, i, width, 1);
		}

		// The raw pixel size is only the starting capacity; the buffer grows if needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(width * height
				* 4);
		b.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// The bitmap is freed once it has been encoded.
		b.recycle();

		AdaIO.setFileContent(name, baos.toByteArray());
	}

	public String pendingResult;
	public View overlayView;

	public class TextInputView extends LinearLayout implements
			TextView.OnEditorActionListener {

		public Button okButton;
		public Button cancelButton;
		public EditText editText;
		public InputMethodManager inputMethodManager;
		/**
		 * Measured by visualLength, not in characters.
		 */
		public int maxLength;

		public TextInputView(Context ctx) {
			super(ctx);
			inputMethodManager = (InputMethodManager) ctx
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			overlayView = this;
			setFocusableInTouchMode(true);
			setFocusable(true);
			setBackgroundColor(0xffffffff);

			LinearLayout.LayoutParams ldp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ldp.leftMargin = 0;
			ldp.topMargin = 0;
			setLayoutParams(ldp);
			setOrientation(VERTICAL);

			// The constructor has just set overlayView to this, so this call passes the check.
			// Action 2 sets no result, clears overlayView and hides the panel, leaving it closed
			// until open.
			finishInput(2);

			LinearLayout container = new LinearLayout(AdaApplicationImp.this);
			ldp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			ldp.leftMargin = 10;
			ldp.topMargin = 10;
			container.setLayoutParams(ldp);
			container.setOrientation(HORIZONTAL);
			addView(container);

			LinearLayout textPanel = new LinearLayout(AdaApplicationImp.this);
			ldp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			// The weights split the row between the text field and the button column.
			ldp.weight = 2;
			textPanel.setLayoutParams(ldp);
			container.addView(textPanel);

			LinearLayout buttonPanel = new LinearLayout(AdaApplicationImp.this);
			ldp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			ldp.weight = 8;
			buttonPanel.setLayoutParams(ldp);
			buttonPanel.setOrientation(VERTICAL);
			container.addView(buttonPanel);

			editText = new EditText(AdaApplicationImp.this);
			ldp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			editText.setLayoutParams(ldp);
			textPanel.addView(editText);
			editText.setOnEditorActionListener(this);

			okButton = new Button(AdaApplicationImp.this);
			ldp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			okButton.setLayoutParams(ldp);
			okButton.setText(getStringResource("app_info_y", "string"));
			buttonPanel.addView(okButton);

			cancelButton = new Button(AdaApplicationImp.this);
			ldp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			cancelButton.setLayoutParams(ldp);
			cancelButton.setText(getStringResource("app_info_e", "string"));
			buttonPanel.addView(cancelButton);

			InputFilter filter = new InputFilter() {

				public final int visualLength(CharSequence csq) {
					int len = 0;

					for (int i = 0; i < csq.length(); ++i) {
						// Characters above 255 count as 2, so "ab中" measures 4.
						len += csq.charAt(i) > 255 ? 2 : 1;
					}

					return len;
				}

				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {

					// An insertion that would pass maxLength is rejected whole, not truncated. The
					// range of dest being replaced is not counted.
					if (visualLength(source) + visualLength(dest) - visualLength(dest.subSequence(dstart, dend)) > maxLength) {
						// For example, with maxLength 5 and dest "abc", typing "中" measures 5 and
						// is kept, while "中d" measures 6 and is dropped. The whole source is
						// measured, not just start to end.
						return "";
					}

					return source;
				}
			};

			editText.setFilters(new InputFilter[] { filter });

			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 0 takes the typed text, 1 returns the default, and 2 closes the panel
					// without a result.
					finishInput(0);
				}
			});

			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finishInput(1);
				}
			});
		}

		public void open(String text, String label, int mode, int maxLen) {
			// A second open while the panel is showing is ignored, and the first text and settings
			// stay.
			if (overlayView == this) {
				return;
			}

			overlayView = this;
			setVisibility(View.VISIBLE);

			// A maxLen below 1 means no limit.
			if (maxLen < 1) {
				maxLen = Integer.MAX_VALUE;
			}

			inputDefault = text.replaceAll("\n", getLineSeparator());
			maxLength = maxLen;
			editText.setText(text);
			editText.setHint(label);

			// Any other mode keeps the input type left by the previous open.
			switch (mode) {
			case 0:
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
				editText.setSingleLine(true);
				break;

			case 1:
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
				editText.setSingleLine(false);
				break;

			case 2:
				editText.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editText.setSingleLine(true);
				break;
			}

			editText.requestFocus();
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			inputMethodManager.showSoftInput(editText,
					InputMethodManager.SHOW_FORCED);
		}

		public void finishInput(int action) {
			// Runs even when the panel is already closed; repeated calls do nothing else.
			hideSystemUi();

			if (overlayView != this) {
				return;
			}

			switch (action) {
			case 0:
				String data = editText.getText().toString();

				if (data == null) {
					data = inputDefault;
				} else {
					// The separator is used as a regex here, which reverses the conversion done in
					// open.
					data = data.replaceAll(getLineSeparator(), "\n");
				}

				pendingResult = data;
				break;

			case 1:
				pendingResult = inputDefault;
				break;
			}

			// Once overlayView is cleared, key events go back to the activity's back handling.
			overlayView = null;
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			setVisibility(View.GONE);
		}

		@Override
		public boolean onEditorAction(TextView textView, int id, KeyEvent event) {

			// Done acts like OK. Every editor action is reported as handled.
			if (id == EditorInfo.IME_ACTION_DONE) {
				finishInput(0);
			}

			return true;
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {

			// Back is caught before the keyboard sees it and acts as cancel, returning
			// inputDefault.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finishInput(1);
				return true;
			}

			return super.dispatchKeyEventPreIme(event);
		}
	}

	public void hideWebOverlay() {
		// Runs on the UI thread and does nothing when no web overlay is open.
		handler.post(new Runnable() {

			@Override
			public void run() {

				if (webOverlay != null) {
					webOverlay.dismiss();
					webOverlay = null;
					hideSystemUi();
				}
			}
		});
	}

	public class WebOverlay extends LinearLayout {
		public WebView webView;
		public ScrollView scrollView;
		public String url;

		public WebOverlay(Context ctx, String url, String size) {
			super(ctx);
			setFocusableInTouchMode(true);
			setFocusable(true);
			setBackgroundColor(0xff000000);

			this.url = url;
			// size is "width,height" in pixels, for example "640,480". A missing part or
			// non-number throws here. The panel is centred in the frame.
			String dimensions[] = size.split(",");

			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					Integer.parseInt(dimensions[0]),
					Integer.parseInt(dimensions[1]), Gravity.CENTER);

			setLayoutParams(flp);
			setOrientation(VERTICAL);

			LinearLayout container = new LinearLayout(AdaApplicationImp.this);
			LinearLayout.LayoutParams ldp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			container.setLayoutParams(ldp);
			container.setOrientation(VERTICAL);

			scrollView = new ScrollView(AdaApplicationImp.this);
			ldp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			scrollView.setLayoutParams(ldp);
			scrollView.addView(container);

			addView(scrollView);

			webView = new WebView(AdaApplicationImp.this);
			webView.getSettings().setJavaScriptEnabled(true);
			container.addView(webView);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					// Each new page starts scrolled to the top.
					scrollView.scrollTo(0, 0);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// gscallback: URLs are not loaded. The whole URL, prefix included, is
					// percent-decoded into pendingResult; for example, "gscallback:ok%20go" gives
					// "gscallback:ok go". If decoding fails, pendingResult is left unchanged.
					// Other URLs load normally.
					if (url.startsWith("gscallback:")) {
						try {
							pendingResult = URLDecoder.decode(url, "UTF-8");
						} catch (Exception e) {
						}
						return true;
					}

					return false;
				}
			});
		}

		public void dismiss() {
			// Sets the result to an empty string, replacing any callback result not yet read
			// through getName2.
			pendingResult = "";
			rootLayout.removeView(this);
			overlayView = null;
			// The WebView is destroyed here, so a dismissed overlay cannot be loaded again.
			webView.destroy();
		}

		public void loadPage() {
			// Setting overlayView makes the activity send key events here.
			overlayView = this;
			webView.loadUrl(url);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dismiss();
				return false;
			}

			return super.onKeyDown(keyCode, event);
		}
	}

	public class VideoOverlay extends VideoView implements
			MediaPlayer.OnCompletionListener {
		/**
		 * finished stops the watchdog in play. lastPosition is the furthest playback point seen.
		 */
		public boolean finished;
		public boolean dismissable;
		public int lastPosition;

		public VideoOverlay(Context context, boolean dis) {
			super(context);

			this.dismissable = dis;

			setZOrderOnTop(true);
			setBackgroundColor(0xff000000);
			setFocusableInTouchMode(true);
			setFocusable(true);
			setVisibility(View.GONE);
			setOnCompletionListener(this);
		}

		public void dismiss() {
			// Shows the render view again, gives an empty result and stops the watchdog by setting
			// finished.
			pendingResult = "";
			gameView.setVisibility(View.VISIBLE);
			overlayView = null;
			finished = true;
			rootLayout.removeView(this);
		}

		public void play(String path) {

			// The player gets a file path, so a bundled video is first copied out to the base
			// directory. On failure nothing is shown, and the video ends at once.
			if (!AdaIO.fileIsExist(path)) {
				try {
					DataInputStream dis = new DataInputStream(
							AdaIO.getResourceContent(path));
					byte[] data = new byte[dis.available()];
					dis.readFully(data);
					dis.close();
					AdaIO.setFileContent(path,
							data);
				} catch (Exception e) {
					System.err.println("Don't find video " + path);
					dismiss();
					return;
				}
			}

			gameView.setVisibility(View.GONE);
			overlayView = this;
			setVisibility(View.VISIBLE);

			// The path is relative to the AdaIO base directory, which is where a bundled video was
			// copied above.
			setVideoPath(AdaIO
					.getBaseDirectory()
					+ path);

			start();
			// The prepared listener installs a seek listener that calls start after each seek,
			// which the watchdog below relies on.
			setOnPreparedListener(new VideoPreparedListener(this, this));

			// Every 200 ms, the watchdog records the furthest position reached. When the app is
			// not paused and the video is not playing, it seeks to that point and checks again
			// after 1000 ms. For example, after playing to 5000 ms, an onStop and an onStart, it
			// seeks to 5000 and playback restarts. It stops once finished is set.
			handler.postDelayed(new Runnable() {

				private VideoOverlay overlay = VideoOverlay.this;

				public void run() {

					if (!finished) {

						lastPosition = Math.max(overlay.getCurrentPosition(),
								lastPosition);

						if (paused || overlay.isPlaying()) {
							handler.postDelayed(this, 200);
						} else {
							overlay.seekTo(lastPosition);
							handler.postDelayed(this, 1000);
						}
					}
				}
			}, 200);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Completion closes the overlay, which also stops the watchdog.
			dismiss();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			// Only a dismissable video closes on back or on a touch; otherwise the key goes to
			// VideoView.
			if (keyCode == KeyEvent.KEYCODE_BACK && dismissable) {
				dismiss();
				return true;
			}

			return super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && dismissable) {
				dismiss();
				return true;
			}
			return super.onTouchEvent(event);
		}
	}

	public void hideVideoOverlay() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (videoOverlay != null) {
					videoOverlay.dismiss();
					videoOverlay = null;
					hideSystemUi();
				}
			}
		});
	}

	public void hideInputView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Closes the input panel without setting a result.
				inputView.finishInput(2);
			}
		});
	}

	public void showInfoDialog() {

		DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		AlertDialog.Builder db = new AlertDialog.Builder(this);
		db.setCancelable(false);
		db.setTitle(getStringResource("app_info_card", "string"));
		db.setPositiveButton(getStringResource("app_info_y", "string"),
				closeListener);
		// gameView is still null here, because this runs before onCreate builds anything.
		onPause();
		db.create().show();
	}

	public void showExitDialog() {

		DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		DialogInterface.OnClickListener resumeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No runs onResume directly, which hides the system bars and resumes the render
				// view paused above. The threads were never paused, because paused is untouched.
				onResume();
			}
		};

		AlertDialog.Builder db = new AlertDialog.Builder(this);
		db.setCancelable(false);
		db.setTitle(getStringResource("app_info_exit", "string"));
		db.setPositiveButton(getStringResource("app_info_y", "string"),
				closeListener);
		db.setNegativeButton(getStringResource("app_info_n", "string"),
				resumeListener);
		onPause();
		db.create().show();
	}

	public void hideSystemUi() {
		// Immersive sticky mode needs API level 19 or higher.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	public void postMessage(String def, String text, int format, int maxLen) {
		// Set before posting, so getName2 returns null until the handler has opened the panel.
		resultState = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				pendingResult = null;
				inputView.open(def, text, format, maxLen);
				resultState = 1;
			}
		});
	}

	@Override
	public void openUrl(String url, String size) {
		resultState = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Dismissing the old overlay sets pendingResult to "". Clearing it to null
				// afterwards keeps that from being read as the new result.
				if (webOverlay != null) {
					webOverlay.dismiss();
				}

				webOverlay = new WebOverlay(AdaApplicationImp.this, url, size);

				rootLayout.addView(webOverlay);
				pendingResult = null;
				webOverlay.loadPage();
				resultState = 1;
			}
		});
	}

	@Override
	public void playVideo(String name, boolean dismissable) {
		resultState = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {

				// The same order as in openUrl: the old overlay is dismissed first, then
				// pendingResult is cleared.
				if (videoOverlay != null) {
					videoOverlay.dismiss();
				}

				videoOverlay = new VideoOverlay(AdaApplicationImp.this,
						dismissable);
				videoOverlay
						.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

				rootLayout.addView(videoOverlay);
				pendingResult = null;
				videoOverlay.play(name);
				resultState = 1;
			}
		});
	}
}
