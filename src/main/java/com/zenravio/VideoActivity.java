/*
 * A full-screen activity that plays a start-up video from external storage through GameVideoView,
 * then closes. onCreate hides the title bar, status bar and navigation bar. It reads an optional
 * videoName extra and looks up the GameVideoView, then posts the playback start. The posted task
 * builds the file path from the app_name_en string resource and the app's target SDK. It then
 * calls show with start type 1, so a touch asks before leaving. Completion, back, or confirming
 * exit all end in finish(), which sets Platform.videoEnd to 2.
 */
package com.zenravio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenravio.library_npc.R;

import java.io.File;

import platform.Platform;
import platform.datatracking.LogUtil;

public class VideoActivity extends Activity implements  View.OnClickListener{
	
	
	GameVideoView videoView ;
	/**
	 * Used when the intent carries no extras at all.
	 */
	String videoName = "h2_start.mp4";
	private int click = 0;	
	public static final String TAG = "SdkInvoker";
	
	public Handler handler ;
	
	/**
	 * Every way out of the video reaches this method; the zero-zero transition removes the close
	 * animation, and videoEnd = 2 records on Platform that the video ended.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
		Platform.videoEnd=2;
}
	
	 @Override
	    public void onClick(View v) {
	        Log.i(TAG,"点击了");
	  }

    protected  void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video);

		hideNavigationBar();
		
		Bundle intent = getIntent().getExtras();             
		
		if ( intent != null )
		{
			// A bundle that lacks the videoName key replaces the default with null.
			videoName = intent.getString("videoName");
		}
		
     	videoView = (GameVideoView)findViewById(R.id.VideoView_advView);
     	handler = new Handler();
		Log.i(TAG, "ready play");

		// Playback starts on a later main-thread message, about 10 ms after onCreate returns,
		// rather than inside onCreate itself.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				String name = "app_name_en";
				String appName = VideoActivity.this.getString(VideoActivity.this.getResources().getIdentifier(name, "string",
						getPackageName()));
				String path = null;
				String file = videoName;
				int sdkVersion = 0;
				// Below API 4 targetSdkVersion stays 0, which selects the shared-storage path
				// below.
				if (Build.VERSION.SDK_INT >= 4) {
					sdkVersion = getApplicationInfo().targetSdkVersion;
				}
				// Apps targeting below 23 read from a folder named after the app at the external
				// storage root; others use the app-specific external files directory. Example:
				// name "foo", target 22 gives "<storage>/foo/h2_start.mp4".
				if (sdkVersion < 23) {
					path = Environment.getExternalStorageDirectory() + "/" + appName + "/";
				} else {
					if (Build.VERSION.SDK_INT >= 8) {
						path = VideoActivity.this.getExternalFilesDir(appName).getAbsolutePath() + "/";
					}
				}

				String videoPath = path + file;
				Log.i(TAG, "path:" + path);
				Log.i(TAG, "path:" + videoPath);

				File videoFile = new File(videoPath);
				Log.i(TAG, "exists:" + videoFile.exists());
				// Existence is only logged; show is called either way.
				if (videoFile.exists()) {
					Log.i(TAG, "视频存在");

				} else {
					Log.i(TAG, "视频不存在");
				}

				videoView.show(VideoActivity.this, videoPath, 1);
			}
		}, 10);

    }

	protected void onDestroy() {
    	super.onDestroy();
    }

    protected  void onPause() {
    	// Stops playback while the activity is not in the foreground.
    	videoView.pause();
    	super.onPause();
    }
    
    protected void onRestart() {
		super.onRestart();
		LogUtil.info(TAG, "video onRestart");
	}

    protected void onResume() {
    	super.onResume();
    	// onResume also pauses, so after returning from the background the video stays paused
    	// until a touch opens the dialog and cancel calls start().
    	videoView.pause();
    }
	
	protected void onNewIntent(Intent intent) {
		   super.onNewIntent(intent);   
		   LogUtil.info(TAG, "video onNewIntent: " + intent.toString());
	}
    
        protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
	protected  void onStart() {
		super.onStart();
	}
	
	protected void onStop() {
		super.onStop();
    }
		
	public void  onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    public void showVideoView(final String path, final boolean res)
    {
    	
    	handler.post(new Runnable()
    	{
			@Override
			public void run() 
			{
			}

    	});
    	
    }

    public void hideVideoView()
    {
    	
    	// Runs on the main thread through the handler created in onCreate; it drops the view
    	// reference and re-applies the hidden system bars.
    	handler.post(new Runnable()
    	{
			@Override
			public void run() 
			{
				if ( videoView != null)
				{
					
					videoView = null;
					hideNavigationBar();
				}
			}
    	});
    }

   
    public void runInThread(Runnable runnable)
    {
    	// A fresh handler on the main looper runs the runnable on the UI thread, whatever thread
    	// calls this.
    	new Handler(getMainLooper()).post(runnable);
    }
   
    /**
     * Applies only on API 19 and above, with flags from DeviceInfo.
     */
    public void hideNavigationBar()
    {
    	if( Build.VERSION.SDK_INT >= 19)
        {
    		int flags = platform.datatracking.DeviceInfo.getFullScrrenState();
    		getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	return super.onKeyDown(keyCode, event);
	}
    
 
}
