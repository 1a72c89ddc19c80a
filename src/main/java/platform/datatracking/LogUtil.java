/*
 * Wraps android.util.Log with a static LogLevel that every call checks before printing. It starts
 * at info; checkLogCtrFile lowers it to debug when a file named logctr has one expected MD5
 * digest, and setLogLevel lowers it to 0. checkLogCtrFile needs Platform.activity already set.
 */
package platform.datatracking;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

import platform.Platform;

public class LogUtil {
    public static final String TAG = "SdkInvoker";
	public final static int LEVEL_DEBUG = 1;
	public final static int LEVEL_INFO = 2;
	public final static int LEVEL_ERROR = 3;
	/**
	 * Lower values are more verbose: debug logs below 2, info below 3, error at 3 and below.
	 * setLogLevel's 0 enables debug and info.
	 */
	public static int	LogLevel = LEVEL_INFO;

	/** 检测日志控制文件
	 */
	public static void checkLogCtrFile(){
		String logFilePath = null;
		// Below target SDK 23 the file is looked for at the external storage root; from 23 on, in
		// the app's own external files directory.
		if (Platform.activity.getApplicationInfo().targetSdkVersion < 23) {
			logFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + "logctr";
		} else {
			logFilePath = Platform.activity.getExternalFilesDir(null).getPath() + "/" + "logctr";
		}
		Log.i(TAG, "checkLogCtrFile:"+logFilePath);
		File file=new File(logFilePath);
		Log.i(TAG, "file.exists():"+file.exists());
		if(!file.exists()){
			return;
		}
		String md5;
		try {
			// Only the file's digest is compared, so its content rather than its presence enables
			// debug; a FileNotFoundException leaves the level unchanged.
			md5 = MD5Util.getMd5ByFile(file);
			debug(TAG,"md5:"+md5);
			if("fcc23bb79576b58420006229e8fdc839".equals(md5)){
				LogLevel=LEVEL_DEBUG;
				debug(TAG,"设置日志等级debug");
			}
		} catch (FileNotFoundException e) {
		}

	}
	public static void setLogLevel(Activity activity){
		LogLevel = 0;
	}

	public static void debug(String TAG, String message) {
		if (LogLevel < LEVEL_INFO) {
			// Prefixing "" turns a null message into the text "null" before it reaches Log.
			Log.d(TAG, "" + message);
		}
	}

	public static void info(String TAG, String message) {
		if (LogLevel < LEVEL_ERROR) {
			Log.i(TAG, "" + message);
		}
	}

	public static void error(String TAG, String message) {
		if (LogLevel <= LEVEL_ERROR) {
			Log.e(TAG, "" + message);
		}
	}
}
