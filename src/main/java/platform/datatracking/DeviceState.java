/*
 * Builds one snapshot of device attributes for an activity and publishes it into the shared
 * Platform.deviceInfo map under fixed keys. initState must run first, since it stores the activity
 * that getResolution and getImei read before it fills each field. Identifiers come from
 * NewDataTracking.getInstallId, with a random UUID as the last fallback in getDeviceId.
 */
package platform.datatracking;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

import platform.Platform;

public class DeviceState {
	private Activity activity;
	/**手机型号*/
	private String model;
	/**系统版本号*/
	private String sysversion;
	/**手机分辨率*/
	private String resolution;
	/**基带*/
	private String baseband;
	/**手机串号*/
	private String imei;
	/**手机MAC地址*/
	private String mac;
    public static final String TAG = "SdkInvoker";
	private String deviceid = null;
	private String devid;
	private String roBuindTime;
	private String installid;

	/**
	 * The id is computed once per instance; later calls return the cached value even for a
	 * different activity.
	 */
	public String getDeviceid(Activity activity) {
		if (deviceid == null)
			deviceid = getDeviceId(activity);
		return deviceid;
	}

	/**
	 * Fallback order is the MAC without colons, then the install id, then a random UUID. With
	 * getLocalMac's constant, the first step already yields "000000000000", which is non-empty and
	 * is returned.
	 */
	public String getDeviceId(Activity activity) {
		String deviceid = "";
		try {
			deviceid = getLocalMac(activity).replace(":", "");
		} catch (Exception e) {
			e.printStackTrace();
			deviceid = "";
		}
		if (deviceid == null || "".equals(deviceid)) {
			try {
				deviceid = NewDataTracking.getInstallId(activity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (deviceid == null || "".equals(deviceid)) {
			if (deviceid == null || "".equals(deviceid))
				deviceid = UUID.randomUUID().toString();
		}
		return deviceid;
	}

	private static String getLocalMac(Context mContext) {
		return "00:00:00:00:00:00";
	}

	/**
	 * The activity is assigned first because getResolution and getImei read the field. The install
	 * id is stored under both "InstallId" and "installid", so readers using either spelling find
	 * it.
	 */
	public void initState(Activity activity) {
		this.activity = activity;
		model=getModel();
		sysversion=""+Build.VERSION.RELEASE;
		resolution=getResolution();
		baseband=getbaseband();
		imei=getImei();
		mac=getMac();
		roBuindTime=getPhoneProductionTime();
		devid=getDeviceid(activity);
		installid=NewDataTracking.getInstallId(activity);
		LogUtil.info(TAG,"installid:"+installid);
		Platform.deviceInfo.put("model", model);
		Platform.deviceInfo.put("sysversion", sysversion);
		Platform.deviceInfo.put("resolution", resolution);
		Platform.deviceInfo.put("baseband", baseband);
		Platform.deviceInfo.put("imei", imei);
		Platform.deviceInfo.put("mac", mac);
		Platform.deviceInfo.put("devid", devid);
		Platform.deviceInfo.put("productionTime", roBuindTime);
		Platform.deviceInfo.put("InstallId", installid);
		Platform.deviceInfo.put("installid", installid);

		toString();

	}

	public String getModel() {
		// Build.VERSION.SDK is the API level as a string, so a model "X1" on API 30 gives "X1_30".
		String msg = Build.MODEL+"_"+Build.VERSION.SDK;
		Log.i(TAG, msg);
		return msg;
	}

	public static String getPhoneProductionTime() {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getDeclaredMethod("get", String.class);
			return (String) get.invoke(null, "ro.build.date.utc");

		} catch (Exception e) {
			return "-1";
		}

	}

	public String getResolution() {
		DisplayMetrics displaysMetrices = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaysMetrices);
		String msg = displaysMetrices.widthPixels+"*"+displaysMetrices.heightPixels;
		Log.i(TAG, "分辨率:"+msg);
		return msg;
	}

	public String getbaseband() {
		return "";
	}

	public String getImei() {
		return  NewDataTracking.getInstallId(activity);
	}

	public String getMac() {
		return "00:00:00:00:00:00";
	}

	@Override
	public String toString() {
		return "DeviceState [model=" + model + ", sysversion=" + sysversion + ", resolution=" + resolution
				+ ", baseband=" + baseband + ", imei=" + imei + ", mac=" + mac + ", activity=" + activity + "]";
	}

}
