/*
 * Builds device and app analytics reports, signs them, sends them as GET requests, and keeps a
 * file-backed list of failed reports to resend later. init must store the record directory and
 * file first, because each record helper reloads FileRecord from those static fields. data_active
 * and data_common run on the platform's system thread. In each, reportData gathers fields,
 * getSortPramas turns them into a sorted query string, and the string is URL-encoded again and
 * signed as MD5 of itself plus md5Key. A failed send stores the query as a record key with the URL
 * as its value, and checkFailedReportedData later resends those entries through repeatCommit.
 */
package platform.datatracking;

import android.app.Activity;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import platform.Platform;
import platform.SharedPreferencesUtil;
import platform.sdk.FileRecord;

import utils.HttpsHandler;

public class NewDataTracking {

	public static final String TAG = "SdkInvoker";

	/**
	 * Shared by every report: data_active and data_common overwrite these, and reportData and
	 * setDendActiveFlag read them.
	 */
	public static String agent = "500";
	public static String channel = "2";

	/**
	 * hadSendActive replaces this with the app's version name, and setDendActiveFlag builds its
	 * key from whatever value was last stored.
	 */
	public static String packageName = "1.0.6";

	private static String sdkAccDir;
	private static String sdkAccFile;

	public static String ActionUrl;
	public static String ActiveUrl;

	/**
	 * checkFailedReportedData sets this to whether any saved record exists when it runs.
	 */
	public static boolean hadFaildRecord = true;
	public static final String md5Key = "YOUR_MD5_KEY";

	/**
	 * Each record helper calls loadRecord first, so FileRecord works on the directory and file
	 * that init last stored.
	 */
	private static void saveFileRecord(String logKey, String data) {
		LogUtil.debug(TAG, "saveFileRecord:" + sdkAccDir + " : " + sdkAccFile);
		LogUtil.debug(TAG, "saveFileRecord: " + logKey + " : " + data);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		FileRecord.saveFileRecord(logKey, data);
	}

	private static void deleteFileRecord(String logKey) {
		LogUtil.debug(TAG, "deleteFileRecord:" + sdkAccDir + " : " + sdkAccFile);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		FileRecord.deleteFileRecord(logKey);
	}

	private static String findFileRecord(String logKey) {
		LogUtil.debug(TAG, "findFileRecord:" + sdkAccDir + " : " + sdkAccFile + "  key:" + logKey);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		return FileRecord.readFileRecord(logKey);
	}

	private static Map<String, String> findFileRecordMap() {
		LogUtil.debug(TAG, "findFileRecordMap:" + sdkAccDir + " : " + sdkAccFile);
		FileRecord.loadRecord(sdkAccDir, sdkAccFile);
		return FileRecord.readFileRecordMap();
	}

	/**
	 * The key is "02" + version + "_" + agent + "_" + channel, e.g. version 1.2, agent 500,
	 * channel 2 gives "021.2_500_2", and any stored value counts as sent. It matches the key
	 * setDendActiveFlag saved only if the passed agent and channel equal the static ones at that
	 * time.
	 */
	public static boolean hadSendActive(final Activity act, String _agent, String _channel) {
		packageName = DeviceInfo.getPackageVersionName(act);
		String thisRunActive = "02" + packageName + "_" + _agent + "_" + _channel;
		String data = findFileRecord(thisRunActive);
		return data != null;
	}

	public static void setDendActiveFlag() {
		String thisRunActive = "02" + packageName + "_" + agent + "_" + channel;
		saveFileRecord(thisRunActive, "sended");
	}

	public static void init(Activity act, String dir, String filename) {
		LogUtil.info(TAG, "DIR:" + dir + "  " + filename);
		sdkAccDir = dir;
		sdkAccFile = filename;
	}

	/**
	 * The second lookup under the class lock means two threads that both miss the first lookup do
	 * not each save a different UUID. The id then persists in shared preferences.
	 */
	public static String getInstallId(Activity activity) {
		String installId = SharedPreferencesUtil.find(activity, "InstallId", "InstallId");
		if (installId == null) {
			synchronized (NewDataTracking.class) {
				installId = SharedPreferencesUtil.find(activity, "InstallId", "InstallId");
				if (installId == null) {
					installId = UUID.randomUUID().toString();
					SharedPreferencesUtil.save(activity, "InstallId", "InstallId", installId);
				}
			}
		}
		LogUtil.info(TAG, "install_id:" + installId);
		return installId;
	}

	public static void data_active(final Activity activity, String _agent, String _channel, final String deviceId) {

		agent = _agent;
		channel = _channel;
		// The report work runs on the platform's system thread, not on the caller's thread.
		Platform._this.runInSysThread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> requstBody = reportData(activity, deviceId, "active");
					String params = getSortPramas(requstBody, 2);
					// getSortPramas already encoded each value, and here the whole string is
					// encoded again, so "a=b&c=d" becomes "a%3Db%26c%3Dd". The signature covers
					// this double-encoded form.
					params = URLEncoder.encode(params);
					String sign = MD5Util.MD5(params + md5Key);
					String url = CAConstants.URL_log_active[0];
					if (!TextUtils.isEmpty(ActiveUrl))
						url = ActiveUrl;
					String jstr = tryHttpRequestList(url, params, 10000, sign);
					// A reply with no "ret" field throws JSONException, which the catch below
					// swallows, so neither branch runs.
					String ret = jstr == null ? null : new JSONObject(jstr).getString("ret");
					if (jstr == null || !"0".equals(ret)) {
						// activeReportFail also sets the sent flag, so a failed active report is
						// retried from the saved record and not by a later data_active call.
						activeReportFail(params, url, sign, activity);
					} else {
						LogUtil.debug(TAG, "active report success");
						setDendActiveFlag();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void data_common(final Activity activity, final boolean repeat, final String action, String _agent,
			String _channel, final String deviceId, final Object[] params) {
		agent = _agent;
		channel = _channel;
		Platform._this.runInSysThread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> requstBody = reportData(activity, deviceId, action);
					// reportData returns null if a device lookup fails. An odd-length params array
					// overruns on its last pair. Either case throws inside this try, and nothing
					// is sent.
					if (params != null) {
						// extra parameters come as key/value pairs
						for (int i = 0; i < params.length; i += 2) {
							requstBody.put(String.valueOf(params[i]), String.valueOf(params[i + 1]));
						}
					}
					String Params = getSortPramas(requstBody, 2);
					Params = URLEncoder.encode(Params);
					String sign = MD5Util.MD5(Params + md5Key);
					// When ActionUrl is set, every action goes to that single URL and the action
					// name is no longer part of the path.
					String url = CAConstants.URL_log_common[0] + "/" + action;
					if (!TextUtils.isEmpty(ActionUrl))
						url = ActionUrl;
					String jstr = tryHttpRequestList(url, Params, 10000, sign);
					LogUtil.info(TAG, "data_common:" + jstr);
					if (jstr == null) {
						LogUtil.debug(TAG, "data_active common数据上报失败");
						// The query string becomes the record key and the URL its value, the
						// layout that checkFailedReportedData reads back.
						saveFileRecord(Params, url);
						SharedPreferencesUtil.save(activity, "comm", "token", sign);
						if (repeat) {
							saveFileRecord(Params, url);
							SharedPreferencesUtil.save(activity, "comm", "token", sign);
							return;
						}
					}
					JSONObject json = new JSONObject(jstr);
					String ret = json.getString("ret");

					if (!"0".equals(ret)) {
						LogUtil.debug(TAG, "data_active common数据上报失败");
						saveFileRecord(Params, url);
						SharedPreferencesUtil.save(activity, "comm", "token", sign);
					} else {
						LogUtil.debug(TAG, "data_active common数据上报成功");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void repeatCommit(String url, String data) {
		// Entries whose URL does not start with "http" are skipped and stay stored.
		if (!url.startsWith("http"))
			return;
		LogUtil.debug(TAG, "repeatCommit: " + url + " : " + data);
		// Each entry is signed again from its own data, as it was when first sent.
		String sign = MD5Util.MD5(data + md5Key);
		String jstr = tryHttpRequestList(url, data, 10000, sign);
		LogUtil.debug(TAG, "" + jstr);
		// With no response the entry stays in the file for the next pass.
		if (jstr == null)
			return;
		try {
			JSONObject json = new JSONObject(jstr);
			String ret = json.getString("ret");
			if ("0".equals(ret)) {
				// The record key is the query string itself, so a ret of "0" removes just this
				// entry.
				deleteFileRecord(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static String tryHttpRequestList(String uri, String params, int timeout, String sign) {
		// The request is a GET with the already-encoded params after "?", and the signature is
		// handed to sendGet separately.
		uri += "?" + params;
		String body = HttpsHandler.sendGet(uri, null, sign);
		LogUtil.info(TAG, "jlmsg:" + body);
		return body;
	}

	/**
	 * Returns null if any lookup throws. The local packageName shadows the static field, so
	 * building a report leaves the static value unchanged.
	 */
	private static Map<String, String> reportData(Activity activity, String deviceId, String logKey) {
		String imei = null;
		String app_id = null;
		String dt = null;
		String phone_net = null;
		String sys_version = null;
		String app_session_id = null;
		String install_id = null;
		String rom = null;
		String ram = null;
		String model = null;
		String packageName = null;
		String packageVersion = null;
		String packageCode = null;
		String device_name = null;
		try {
			imei = DeviceInfo.getImei(activity);
			app_id = CAConstants.URL_Realname_gameId;
			dt = String.valueOf(System.currentTimeMillis());
			phone_net = DeviceInfo.getNetwrokState(activity);
			sys_version = DeviceInfo.getSystemVersion(activity);
			app_session_id = DeviceInfo.getApplicationSessionId();
			install_id = getInstallId(activity);
			rom = DeviceInfo.getROMTotalSize(activity);
			ram = DeviceInfo.getRAMTotalMemorySize(activity);
			model = DeviceInfo.getSystemModel();
			packageName = DeviceInfo.getPackageName(activity);
			packageVersion = DeviceInfo.getPackageVersionName(activity);
			packageCode = DeviceInfo.getPackageVersionCode(activity);
			device_name = DeviceInfo.getDeviceName(activity);
			Map<String, String> data = new HashMap<String, String>();
			data.put("game_id", app_id);
			data.put("agent", agent);
			data.put("phone_net", phone_net);
			data.put("channel", channel);
			data.put("rom", rom);
			data.put("ram", ram);
			data.put("model", model);
			data.put("os", "android");
			data.put("imei", imei);
			data.put("install_id", install_id);
			data.put("dt", dt);
			data.put("app_session_id", app_session_id);
			data.put("sys_version", sys_version);
			data.put("logkey", logKey);
			data.put("package_name", packageName);
			data.put("package_version", packageVersion);
			data.put("package_version_code", packageCode);
			// The device name is encoded here and encoded again in getSortPramas, then once more
			// with the whole query.
			data.put("phone_name", URLEncoder.encode(device_name));
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// type == 1: values only, concatenated; otherwise a URL-encoded query string, keys sorted
	private static String getSortPramas(Map<String, String> params, int type) {
		Set<String> es = params.keySet();
		List<String> keys = new ArrayList<String>(es);// 把key存到List中
		// Sorting the keys makes the same map always give the same string and signature, e.g.
		// {b=2, a=1} gives "a=1&b=2". A null value is written as "null" because of value + "".
		Collections.sort(keys);
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			Object value = params.get(key);
			if (type == 1) {
				str.append(value);
			} else {
				if (i != 0)
					str.append("&");
				String encode = URLEncoder.encode(value + "");
				str.append(key).append("=").append(encode);
			}
		}
		return str.toString();
	}

	/**
	 * Stores the failed query and URL for a later resend and records the signature under
	 * "comm"/"token" in shared preferences.
	 */
	public static void activeReportFail(String Params, String actionUrl, String sign, Activity activity) {
		LogUtil.debug(TAG, "active report fail");
		saveFileRecord(Params, actionUrl);
		SharedPreferencesUtil.save(activity, "comm", "token", sign);
		NewDataTracking.setDendActiveFlag();
	}

	public static void checkFailedReportedData() {
		LogUtil.info(TAG, "checkFailedReportedData...");
		Platform._this.runInSysThread(new Runnable() {
			@Override
			public void run() {
				// Each entry is passed as (value, key), that is (URL, query), to match
				// repeatCommit's parameter order.
				Map<String, String> map = findFileRecordMap();
				if (map.size() > 0)
					hadFaildRecord = true;
				else
					hadFaildRecord = false;
				Set<String> skeys = map.keySet();
				for (String skey : skeys) {
					repeatCommit(map.get(skey), skey);
				}
			}
		});
	}
}
