/*
 * Decides whether the device model is on a list of low-end models and keeps the answer in
 * isLowDev. initDeviceList prefers an update/lowdev file under the storage root (target SDK below
 * 23) or the app's external files folder, and falls back to the bundled lowdev asset. Both readers
 * take one trimmed model name per line into a set. A read error is printed and returns whatever
 * lines were read before it, so a missing list means the device is not low-end.
 */
package platform.sdk;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import platform.Platform;

public class DeviceWhiteList {
	/**
	 * Only ever set to true, never reset, so once a call matches, later calls keep returning true.
	 */
	public static boolean isLowDev = false;

	public static boolean initDeviceList(Activity activity) {

		// The folder comes from Platform.activity, while the asset fallback uses the activity
		// argument; both must be set.
		String path = (Platform.activity.getApplicationInfo().targetSdkVersion < 23) ? Environment.getExternalStorageDirectory().getPath()
				: Platform.activity.getExternalFilesDir(null).getPath();
		String str = path + "/update";
		File file = new File(str + "/lowdev");
		// Existence alone decides: an empty update file still wins over the asset and yields an
		// empty set.
		Set list = file.exists() ? readUpdateList(file) : readAssetsList(activity);

		// Exact, case-sensitive match of Build.MODEL against the trimmed entries.
		if (list.contains(Build.MODEL)) {
			isLowDev = true;
		}
		return isLowDev;
	}

	private static Set<String> readAssetsList(Activity activity) {

		Set set = new HashSet();
		try {
			InputStream inputStream = activity.getAssets().open("lowdev");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String tempString = null;
			// Each line is trimmed, so "  Pixel 3 " is stored as "Pixel 3"; a blank line adds an
			// empty string.
			while ((tempString = bufferedReader.readLine()) != null) {
				set.add(tempString.trim());
			}

			bufferedReader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return set;
	}

	private static Set<String> readUpdateList(File file) {

		Set set = new HashSet();
		try {
			InputStream inputStream = null;
			inputStream = new FileInputStream(file);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String tempString = null;
			// Parses the same way as readAssetsList, one trimmed model per line.
			while ((tempString = bufferedReader.readLine()) != null) {
				set.add(tempString.trim());
			}

			bufferedReader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return set;
	}

}
