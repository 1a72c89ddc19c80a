/*
 * Captures the screen through MediaProjection in two steps: startShotScrenn stores the image name,
 * gets the projection manager and starts the system consent screen with request code
 * EVENT_SCREENSHOT. The result code and intent that come back are passed to screenShot, which
 * saves a JPEG under gameBaseDir after a 100 ms delay, or to screenShot2, which polls for a frame
 * and returns it as a Bitmap. Both read the static mediaProjectionManager that startShotScrenn
 * sets, so that call has to come first. captureScreenWindow reads the activity decor view's
 * drawing cache without any projection. All state sits in static fields shared by every capture.
 */
package platform.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import platform.Platform;

public class ScreenShot {
	
	private static String imgPath;
	/**
	 * Set by startShotScrenn and used by screenShot as the output file name.
	 */
	private static String imgName;
	static String TAG = "SdkInvoker";
	
	/**
	 * Request code the consent screen is started with, so its result can be recognized when it
	 * comes back.
	 */
	public static final int EVENT_SCREENSHOT = 22;
	/**
	 * Replaced on each capture and stopped in the finally block.
	 */
	private static MediaProjection mediaProjection;
	private static MediaProjectionManager mediaProjectionManager;
	/**
	 * Latest frame, held statically; it is closed in finally.
	 */
	private static Image image;

	//从系统中截取活动界面的图片，然后保存到某个文件夹中
	public static void screenShot(int requestCode, int resultCode, Intent data, final Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// The reader matches the display size in pixels, uses RGBA_8888 and holds at most 2
		// images.
		final ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
		// An auto-mirror virtual display renders the screen into the reader's surface.
		final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
		// The handler posts to the calling thread's looper; after 100 ms, if no frame has arrived,
		// acquireLatestImage returns null and nothing is saved.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					image = imageReader.acquireLatestImage();
					Bitmap bitmap = null;
					if(image != null) {
						Image.Plane[] planes = image.getPlanes();
						// Plane 0 holds all RGBA pixels in a single buffer.
						ByteBuffer buffer = planes[0].getBuffer();
						
						int width = image.getWidth();
						int height = image.getHeight();
						Log.e("whh0914","image width="+width+", height="+height);
						int pixelStride = planes[0].getPixelStride();
						int rowStride = planes[0].getRowStride();
						// 行跨度可能大于 pixelStride*width，位图宽度需补上行尾填充
						int rowPadding = rowStride - pixelStride*width;
						// Example: width 1080, pixelStride 4 and rowStride 4352 give rowPadding 32
						// and bitmapWidth 1088; the copy below crops the 8 padding columns off
						// the right.
						int bitmapWidth = width + rowPadding/pixelStride;
						
						bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
						
						// The copy includes each row's padding, which is why the bitmap width
						// follows rowStride and not the image width.
						bitmap.copyPixelsFromBuffer(buffer);
						
						// Crops back to the real width and height.
						Bitmap share_bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
						
						if(share_bitmap != null){ 
							Log.e(TAG, "屏幕截图成功!");
							// If external storage is not mounted it returns without writing;
							// finally still releases everything.
							if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
								return;
							}
							String path = Platform._this.gameBaseDir;
							File file = new File(path);  
							if(!file.exists()){  
								file.mkdirs();  
							}  
							
							Log.i(TAG, "file:" + file);
							// Overwrites gameBaseDir/imgName as a JPEG at quality 100.
							FileOutputStream fos = new FileOutputStream(file + "/" + imgName);  
							share_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
							fos.flush();  
							fos.close();  
						}
						share_bitmap.recycle();
					}
				}
				catch(Exception ex) {
					Log.e(TAG, "截图出现异常：" + ex.toString());

				} finally {
					// Cleanup runs on success, failure and early return alike, and the projection
					// is stopped after each capture.
					if (image != null) {
						image.close();
					}

					if (imageReader != null) {
						imageReader.close();
					}

					if (virtualDisplay != null) {
						virtualDisplay.release();
					}

					imageReader.setOnImageAvailableListener(null, null);

					mediaProjection.stop();
				}
			}
		}, 100);
	}

	/**
	 * Runs synchronously, blocking the calling thread while it waits, and returns the cropped
	 * bitmap or null.
	 */
	public static Bitmap screenShot2(int requestCode, final int resultCode, final Intent data, final Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		final ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
		final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
		
		try {
			// The display needs a moment to render its first frame, so this waits up to a second
			// for it; with none, the method returns null.
			for (int i = 0; i < 20 && (image = imageReader.acquireLatestImage()) == null; i++)
				Thread.sleep(50);
			
			if(image != null) {
				Image.Plane[] planes = image.getPlanes();
				ByteBuffer buffer = planes[0].getBuffer();
				
				int width1 = image.getWidth();
				int height1 = image.getHeight();
				Log.e("whh0914","image width="+width1+", height="+height1);
				int pixelStride = planes[0].getPixelStride();
				int rowStride = planes[0].getRowStride();
				// 行跨度可能大于 pixelStride*width，位图宽度需补上行尾填充
				int rowPadding = rowStride - pixelStride*width1;
				// The same padding math as screenShot.
				int bitmapWidth = width1 + rowPadding/pixelStride;
				
				Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, height1, Bitmap.Config.ARGB_8888);
				bitmap.copyPixelsFromBuffer(buffer);
				Bitmap share_bitmap = Bitmap.createBitmap(bitmap, 0, 0, width1, height1);
				bitmap.recycle();
				return share_bitmap;
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "截图出现异常：" + ex.toString());
		} finally {
			// This finally runs before the return above, so the image is closed only after its
			// pixels have been copied into the bitmap.
			if (image != null) {
				image.close();
			}
			if (imageReader != null) {
				imageReader.close();
			}
			if (virtualDisplay != null) {
				virtualDisplay.release();
			}
			imageReader.setOnImageAvailableListener(null, null);
			mediaProjection.stop();
		}
		return null;
	}

	public static void startShotScrenn(Activity activity, String imgName){
		ScreenShot.imgName = imgName;
		// Stores the manager that both capture methods depend on.
		mediaProjectionManager = (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
		activity.startActivityForResult(captureIntent, EVENT_SCREENSHOT);
	}

	public static Bitmap captureScreenWindow() {
		// Drawing cache stays enabled after this call; the returned bitmap is the view's cache,
		// not a copy made here.
		Platform.activity.getWindow().getDecorView().setDrawingCacheEnabled(true);
		Bitmap bitmap = Platform.activity.getWindow().getDecorView().getDrawingCache();
		return bitmap;
	}
}
