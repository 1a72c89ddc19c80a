/*
 * A VideoView that plays one file for a VideoActivity and closes that activity when playback
 * completes, when back is pressed, or when a touch meets the rule for the start type. show() must
 * run first, because it stores the activity that hide() finishes and it starts playback. Each
 * touch-down raises a counter and goes to hideVideos. Type 1 pauses and asks through a dialog,
 * where exit finishes and cancel resumes. Type 2 finishes on the second touch. Any other type
 * finishes on the first touch.
 */
package com.zenravio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import platform.sdk.CloseVideDialog;

public class GameVideoView extends VideoView implements MediaPlayer.OnCompletionListener{

	/**
	 * Gates both the back key and touch handling; it is private and nothing in this class assigns
	 * it, so both paths stay enabled.
	 */
	private boolean exit = true;
	/**
	 * Set only by show(); hide() finishes this activity, so show() must run before any touch, back
	 * key or completion reaches the view.
	 */
	private VideoActivity pActivity ;
	int startType = 0;
	/**
	 * Counts every touch-down over the view's life and is never reset, so with type 2 every touch
	 * from the second one on finishes the activity.
	 */
	public int click = 0;
	
	
	public GameVideoView( Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public GameVideoView( Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GameVideoView( Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GameVideoView( Context context) {
		super(context);
		init();
	}
	
    public  void hide() {
    	pActivity.finish();
	}
    
    public void hideVideos( int startType, int click )
    {
    	// The parameters shadow the fields of the same names; onTouchEvent passes the field values
    	// in.
    	switch ( startType )
		{
		      case 1:
		    	  // Pausing first keeps the video from running on under the dialog; cancel resumes
		    	  // it with start().
		    	  pause();
				  
		    	  new CloseVideDialog(pActivity, new CloseVideDialog.Callback() {
					
		    		  @Override
		    		  public void exitListen() {
		    		  hide();
		    	  }
					
		    	  @Override
		    		  public void cannelListen() {
		    		  	start();
		    	  }


		    	  }).show();
		    	  
		    	  break;
		      case 2:
		    	  // Example: first touch gives click 1 and nothing happens; second touch gives
		    	  // click 2 and the activity finishes.
		    	  if ( click >= 2 )
		    		  hide();
		    	  break;
		      default:
		    	  hide();
		    	  break;
		}
    }
	
	public void init()
	{	
		setFocusableInTouchMode(true);
		setFocusable(true);
		setOnCompletionListener(this);
	}
	
	public void onCompletion(MediaPlayer mp)
	{
		hide();
	}
	

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK && exit )
		{
			hide();
			return  true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	
	public boolean onTouchEvent( MotionEvent event )
	{
		if ( event.getAction() == MotionEvent.ACTION_DOWN && exit )
		{
			Log.i(VideoActivity.TAG, "click ");
			click ++;
			hideVideos( startType, click );
			
			return true;
		}
		
		return super.onTouchEvent(event);
	}
	
	public void show( VideoActivity activity,
    		String filePath ,int startType )
    {
		pActivity = activity;
		this.startType = startType;
		// Re-registers the completion listener, so completion is wired even if a constructor path
		// was skipped.
		init();
		this.setVideoPath( filePath );
		start();
    }
	
}
