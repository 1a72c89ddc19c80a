/*
 * Hosts the game's OpenGL ES 2 surface, forwards touch, key and accelerometer input to the engine,
 * and paces frames. Surface callbacks do no GL work themselves: waitForSurfaceEvent stores a
 * command and blocks until runFrame performs it and notifies surfaceLock. The EGL context is made
 * current on the thread that calls runFrame, which then draws and swaps while the surface is ready
 * and the view is resumed. tick runs engine updates and sleeps to the next frame time, snapped to
 * a 60 Hz grid anchored at the last swap. frameLock keeps engine updates and scene release from
 * overlapping.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class RenderView extends SurfaceView
		implements SurfaceHolder.Callback, RuntimeInfo {

	/**
	 * Guards the hand-off of pendingCommand between the surface callbacks and runFrame.
	 */
	public static final Object surfaceLock = new Object();
	/**
	 * Held around engine.update and engine.releaseScene so a scene is not released during an
	 * update.
	 */
	public static final Object frameLock = new Object();
	public SurfaceHolder holder;
	public SensorEventListener sensorListener = null;
	public SensorManager sensorManager = null;
	public Sensor accelerometer = null;
	public AdaApplicationImp app;
	public Engine engine;

	/**
	 * destroyGl does nothing while this is true; only shutdown clears it.
	 */
	public boolean active = true;
	public boolean surfaceReady;
	/**
	 * 0 means no command; 1 is surface created, 2 destroyed, 3 changed.
	 */
	public int pendingCommand;
	public int surfaceWidth;
	public int surfaceHeight;
	public boolean resumed;

	/**
	 * The same array is refilled on each getRunInfo call, so callers should copy values they keep.
	 */
	public int[] runInfo = new int[3];
	public int drawTimeMs;
	public int updateTimeMs;
	public int idleTimeMs;

	public GlRenderer scene;
	public EglHelper egl;

	/**
	 * 0 until the first swap, which turns off grid snapping in tick.
	 */
	public volatile long lastFrameTime = 0;
	/**
	 * -1 after a drawn frame; the first idle runFrame sets it to 0 and returns without sleeping.
	 */
	public int frameCounter = -1;

	public long lastEventId = 0;
	public long lastEventTime = 0;

	public RenderView(AdaApplicationImp c) {
		super(c);
		app = c;
		// The engine is created before the sensor listener, which forwards readings to it.
		engine = app.createEngine(this);
		createAccelerometer();
		holder = getHolder();
		holder.addCallback(this);
		// Focus lets the view receive key events, in touch mode as well.
		setFocusableInTouchMode(true);
		setFocusable(true);
	}
	
	
	@Override
	public Object getValue(String key) {
		return null;
	}

	private void createAccelerometer() {
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				engine.onAccelerometerChanged(event.values[0], event.values[1], event.values[2]);
			}
		};
		// The listener stays registered until shutdown.
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
	public void refresh() {
		// hideSystemUi always runs on the UI thread, whichever thread calls refresh.
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				app.hideSystemUi();
			}
		});
	}

    public final void waitForSurfaceEvent(int command) {
    	 System.out.println("waitSurfaceEvent: " + command);
    	 try {
	    	 if(app != null) {
	    		 System.out.println("waitSurfaceEvent1>>>>"+app.isSuspended());
	    	 } else {
	    		 System.out.println("waitSurfaceEvent1 null");
	    	 }
			// Threads are resumed before waiting, since the wait below ends only when runFrame
			// handles the command.
			if (app != null && app.isSuspended()) {
				app.resumeThreads();
			}
	    	 if(app != null) {
	    		 System.out.println("waitSurfaceEvent2>>>>"+app.isSuspended());
	    	 } else {
	    		 System.out.println("waitSurfaceEvent2 null");
	    	 }
			// The command is set and waited on under one lock, so runFrame's notify cannot fall
			// between the two.
			synchronized (surfaceLock) {
				pendingCommand = command;
				surfaceLock.wait();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		waitForSurfaceEvent(1);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The size is taken only on the first change, so later changes keep the first adjusted
		// size.
		if (surfaceWidth == 0 && surfaceHeight == 0) {
			Point size = new Point(width, height);
			AppBootstrap.adjustScreenSize(getContext(), size);
			surfaceWidth = size.x;
			surfaceHeight = size.y;
		}
		waitForSurfaceEvent(3);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		waitForSurfaceEvent(2);
	}

	public void dispatchEvent(final int eventId, boolean down) {
		long current = System.currentTimeMillis();
		if (!down) {
			// A release within 2 ms of the same key's press is delayed by 50 ms so the engine sees
			// the press before the release; new Handler() needs a Looper on the calling thread.
			if (current - lastEventTime < 2 && eventId == lastEventId) {
				new Handler() {
					@Override
					public void handleMessage(Message m) {
						engine.onKeyUp(eventId);
					}
				}.sendEmptyMessageDelayed(0, 50);
			} else {
				engine.onKeyUp(eventId);
			}
		} else {
			lastEventId = eventId;
			lastEventTime = current;
			engine.onKeyDown(eventId);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				 {
					// The action index picks the pointer that went down or up, not always the
					// first one.
					int index = event.getActionIndex();
					engine.onTouchDown(
							event.getPointerId(index),
							event.getX(index), event.getY(index));
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				 {
					int index = event.getActionIndex();
					engine.onTouchUp(
							event.getPointerId(index),
							event.getX(index), event.getY(index));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A move event carries every active pointer, so each one is reported.
				for (int index = 0; index < event.getPointerCount(); index++) {
					engine.onTouchMove(
							event.getPointerId(index),
							event.getX(index), event.getY(index));
				}
				break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
	
	public final void sleepPrecise(long ms) {
		try {
			// Sleeps in 1 ms steps against the wall clock; zero or negative ms returns at once,
			// and an interrupt ends the wait early.
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				Thread.sleep(1);
			}
		} catch (Exception e) {
			// ignore
		}
	}
	
	public void shutdown() {
		// active must be cleared first, or destroyGl returns without releasing anything.
		active = false;
		destroyGl();
		engine.destroy();
		sensorManager.unregisterListener(sensorListener);
	}
	
	public static class EglHelper {
		public EGLSurface surface;
		public EGL10 egl;
		public EGLDisplay display;
		public EGLConfig config;
		public EGLContext context;
		
		public EglHelper(int[] configSpec) {
			egl = (EGL10) EGLContext.getEGL();

			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			egl.eglInitialize(display, version);

			EGLConfig[] configs = new EGLConfig[1];
			int[] i = new int[1];
			// Takes the first matching config only.
			egl.eglChooseConfig(display, configSpec, configs, 1, i);
			config = configs[0];

			int[] contextAttrs = new int[] {
					12440, 2, // EGL_CONTEXT_CLIENT_VERSION: OpenGL ES 2
					EGL10.EGL_NONE
			};
			context = egl.eglCreateContext(display, config,
					EGL10.EGL_NO_CONTEXT, contextAttrs);
		}

		public GL createSurface(SurfaceHolder holder) {
			// The old surface is unbound and destroyed before another is created for the holder.
			if (surface != null) {
				egl.eglMakeCurrent(display, 
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
			}

			surface = egl.eglCreateWindowSurface(display, config, holder, null);

			// Binds the context on the calling thread, so later GL calls must come from that
			// thread.
			egl.eglMakeCurrent(display, surface, surface, context);

			return context.getGL();		
		}

		public void swapBuffers() {
			egl.eglSwapBuffers(display, surface);
		}
		
		public void release() {
			if (surface != null)  {
				// Teardown goes in reverse of creation: unbind, surface, context, then the
				// display.
				egl.eglMakeCurrent(display,
						EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				surface = null;
			}
			if (context != null) {
				egl.eglDestroyContext(display, context);
				context = null;
			}
			if (display != null) {
				egl.eglTerminate(display);
				display = null;
			}
		}
	}

	public final void createScene() {
		// Built once, so the scene keeps the size taken on the first surface change.
		if (scene != null) {
			return;
		}
		
		System.out.println("onSurfaceChanged");
		
		scene = new GlRenderer(surfaceWidth, surfaceHeight);
	}
	
	public final void setupGl() {
		// The context is created once; a new window surface is made on every surface-created
		// command.
		if (egl == null) {
			System.out.println("onSurfaceCreated");

			egl = new EglHelper(new int[] {
					EGL10.EGL_RENDERABLE_TYPE, 4, // OpenGL ES 2
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
					EGL10.EGL_STENCIL_SIZE, 8,
					EGL10.EGL_DEPTH_SIZE, 24,
					EGL10.EGL_NONE 
			});
		}
		egl.createSurface(holder);
		
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_DITHER);
	}
	
	public final void destroyGl() {
		// While active, a surface-destroyed command leaves the scene and EGL state in place.
		if (active) {
			return;
		}
		
		System.out.println("onSurfaceDestroyed");
			
		synchronized (frameLock) {
			engine.releaseScene(scene);
		}
		scene = null;
		
		egl.release();
	}
	
	public void runFrame() {
		// Runs the surface command on this thread, which holds the GL context, then wakes the
		// blocked callback.
		if (pendingCommand > 0) {
			switch (pendingCommand) {
				case 1:
					setupGl();
					break;
				case 2:
					destroyGl();
					surfaceReady = false;
					break;
				case 3:
					createScene();
					surfaceReady = true;
					break;
			}
			synchronized (surfaceLock) {
				pendingCommand = 0;
				surfaceLock.notify();
			}
		}

		long startTime = System.currentTimeMillis();

		// Nothing is drawn without a ready surface and a resumed view; a sleep of 4 ms stops this
		// from spinning, except on the first such call after a drawn frame.
		if (!surfaceReady || !resumed) {
			if (frameCounter < 0) {
				frameCounter = 0;
				return;
			}
			sleepPrecise(4);
			return;
		}
		if (!engine.isReadyToRender()) {
			return;
		}
		engine.render(scene);
		scene.flush();
		// Measures render plus flush, before the swap.
		updateTimeMs = (int)(System.currentTimeMillis() - startTime);
		egl.swapBuffers();

		lastFrameTime = System.currentTimeMillis();
		frameCounter = -1;
	}

	public void resume() {
		engine.resume();
		resumed = true;
	}

	public void pause() {
		engine.pause();
		resumed = false;
	}
	
	@Override
	public boolean hasKey(String uri) {
		// Opens the URI with any app that views it and always returns true.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		app.startActivity(i);
		return true;
	}
	
	@Override
	public int[] getRunInfo() {
		runInfo[0] = drawTimeMs;
		runInfo[1] = updateTimeMs;
		runInfo[2] = idleTimeMs;
		return runInfo;
	}

	@Override
	public int[] getScreenSize() {
		// A new array on each call, unlike getRunInfo.
		return new int[] { surfaceWidth, surfaceHeight };
	}

	public void tick() {
		long frameStart = System.currentTimeMillis();
		int delayTime = engine.getFrameRate();
		// Integer division: 60 gives a 16 ms target, 30 gives 33 ms.
		double nextFrame = frameStart + (1000 / delayTime);
		long lastFrame = lastFrameTime + 1;
		// For 30 or 60, once a frame has been swapped, the target moves to the nearest point
		// lastFrameTime+1+k*16.67.
		if ((delayTime == 30 || delayTime == 60) && lastFrameTime > 0) {
			// snap the target time to the 60 Hz grid that starts at the last swap
			double target = 16.666666;
			double frameDelay = lastFrame;
			double bestDelta = 9999999;
			// Steps forward until the distance grows, then backs off one step; with lastFrameTime
			// 1000, frameStart 1005 and rate 60, target 1021 snaps to 1017.67 (distance 3.33
			// versus 13.33).
			while (true) {
				frameDelay += target;
				double v = Math.abs(nextFrame - frameDelay);
				if (v > bestDelta) {
					frameDelay -= target;
					break;
				}
				bestDelta = v;
			}
			nextFrame = frameDelay;
		}
		synchronized (frameLock) {
			engine.update();
		}
		long now = System.currentTimeMillis();
		drawTimeMs = (int)(now - frameStart);
		// Sleeps until the target, truncated to whole ms; if the update overran, it does not
		// sleep.
		sleepPrecise((long)nextFrame - now);
	}
	
}
