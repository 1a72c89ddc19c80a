/*
 * Builds crash report records and the JSON request bodies sent for them. makeRecord gathers app,
 * device, network, memory-dependent thread and log data, plus URL-encoded exception text, into a
 * Record, and storeSubmit writes it to CrashDB. composeAsException or composeAsNormal later turn a
 * stored Record back into a request body by decoding the encoded fields and re-parsing the stored
 * strings as JSON, while messageHeader builds the matching header. User info, app key,
 * breadcrumbs, net and app info come from the GlobalValue singleton. The JSON builders and
 * makeRecord report failures through CrashExceptionHandler and still return what was built so far.
 */
package npc.sdk.crasher.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import npc.sdk.crasher.Breadcrumb;
import npc.sdk.crasher.CrashExceptionHandler;
import npc.sdk.crasher.CrashUtil;
import npc.sdk.crasher.GlobalValue;
import npc.sdk.crasher.LogUtil;
import npc.sdk.crasher.ReporterHandler;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.NetInfo;
import npc.sdk.crasher.proto.RecordSubmit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:闪退相关的一些实用工具 每一个发送数据都需要包括
 */
public class CommitUtil {

	private static final String TAG = "CommonUtil";

	/**
	 * Returns a fresh empty object on every call and carries none of this class's data.
	 */
	public JSONObject toJSON() {
		return new JSONObject();
	}

	/**
	 * 功能: 由于需要发送数据带上面包屑数据所以这里需要重建JsonArray
	 * 
	 * @return JSONArray
	 */
	public static JSONArray buildBreadcrumbArray() {
		// The result has two elements: first {"une": user info}, then {"list": breadcrumb list}.
		// If a put fails, the partly filled array is returned.
		JSONArray als = null;
		try {
			als = new JSONArray();
			JSONObject oForUser = new JSONObject();
			oForUser.put("une", GlobalValue.getInstance().userinfo);
			
			als.put(oForUser);

			// Prepends a "tm" breadcrumb holding GlobalValue.timestamp to the shared list itself,
			// so each call adds one more entry at index 0 and every later call sees it.
			GlobalValue.breadList.add(0, new Breadcrumb("tm", ""+GlobalValue.timestamp));
			JSONObject breadList = new JSONObject();
			breadList.put("list", GlobalValue.breadList.toJSONObject());
			als.put(breadList);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return als;
	}

	/**
	 * 功能:组装异常协议
	 * 
	 * @param record
	 * @return String
	 */
	public static String composeAsException(Record record) {
		// Reverses the encoding done in makeRecord: errorType was URL-encoded there, and
		// breadcrumb and otherInfo were stored as JSON array strings, so they are decoded and
		// re-parsed here. On a failure the keys put so far are returned, possibly just "{}".
		JSONObject json = new JSONObject();
		try {
			RecordSubmit recordSubmit = new RecordSubmit();
			recordSubmit.setAction(record.getActivity());
			recordSubmit.setErrorType(URLDecoder.decode(record.getErrorType(), "utf-8"));
			recordSubmit.setLog(record.getLog());
			recordSubmit.setMessage(record.getPost());
			recordSubmit.setCallStack(new JSONArray(record.getBreadcrumb()));
			recordSubmit.setOtherInfo(new JSONArray(record.getOtherInfo()));			
			recordSubmit.setTime(record.getTime());
			recordSubmit.setUuid(record.getUuid());
			recordSubmit.setCount(record.getCount());
		
			json.put("pro", record.getPro());
			json.put("dei", new JSONObject(record.getAppInfo()));
			json.put("record", new JSONObject());
			json.put("nwt", new JSONObject(record.getNetInfo()));
			json.put("data", recordSubmit.toExcption());
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return json.toString();
	}

	/**
	 * 功能:组装普通协议
	 * 
	 * @param record
	 * @return String
	 */
	public static String composeAsNormal(Record record) {
		// Same envelope as composeAsException, but the data part comes from toNormal, has no
		// otherInfo or uuid, and takes its type from the record's message field, which makeRecord
		// stored URL-encoded from the exception text.
		JSONObject json = new JSONObject();
		try {
			RecordSubmit recordSubmit = new RecordSubmit();
			recordSubmit.setAction(record.getActivity());
			recordSubmit.setErrorType(URLDecoder.decode(record.getErrorType(), "utf-8"));
			recordSubmit.setLog(record.getLog());
			recordSubmit.setMessage(record.getPost());
			recordSubmit.setCallStack(new JSONArray(record.getBreadcrumb()));
			recordSubmit.setType(URLDecoder.decode(record.getMessage(), "utf-8"));
			recordSubmit.setTime(record.getTime());
			recordSubmit.setCount(record.getCount());

			json.put("pro", record.getPro());
			json.put("dei", new JSONObject(record.getAppInfo()));
			json.put("record", new JSONObject());
			json.put("nwt", new JSONObject(record.getNetInfo()));
			json.put("data", recordSubmit.toNormal());
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return json.toString();
	}

	/**
	 * Reads the first line of /proc/cpuinfo, splits it on whitespace and joins every token from
	 * the third onward, each followed by a space, so "Processor : ARMv7 rev 2" gives "ARMv7 rev 2
	 * ". The third token of the second line goes into cpuInfo[1], which is not returned. If the
	 * file can't be opened, "" is returned.
	 */
	public static String getCpuInfo() {
		String path = "/proc/cpuinfo";
		String line = "";
		String[] cpuInfo = { "", "" };
		String[] parts;
		try {
			FileReader fr = new FileReader(path);
			BufferedReader reader = new BufferedReader(fr, 8192);
			line = reader.readLine();
			parts = line.split("\\s+");
			for (int i = 2; i < parts.length; i++) {
				cpuInfo[0] = cpuInfo[0] + parts[i] + " ";
			}
			line = reader.readLine();
			parts = line.split("\\s+");
			cpuInfo[1] += parts[2];
			reader.close();
		} catch (IOException e) {
		}
		return cpuInfo[0];
	}

	/**
	 * post and version become the record's post and TAG strings, and version also picks how much
	 * thread and log data is gathered. The record is returned even if a step throws, holding only
	 * the fields set before the failure.
	 */
	public static Record makeRecord(Context context, int post, int version, String exception, String stack, String externalkey) {
		final long startTime = System.currentTimeMillis();
		Record record = new Record();
		try {
			NetInfo netInfo = GlobalValue.getInstance().getNetInfo();
			AppInfo appInfo = GlobalValue.getInstance().getAppInfo();

			// Net and app info are built on demand through ReporterHandler when GlobalValue has
			// none yet, then read back from GlobalValue.
			if (null == netInfo) {
				ReporterHandler.initNetInfo(context);
				netInfo = GlobalValue.getInstance().getNetInfo();
			}

			if (null == appInfo) {
				ReporterHandler.initAppInfo(context);
				appInfo = GlobalValue.getInstance().getAppInfo();
			}

			// Storage and memory figures from deviceStatu are copied onto the app info as strings
			// before it is serialized below, so the stored appInfo JSON includes them.
			JSONObject ss = CrashUtil.deviceStatu(context);
			appInfo.setAsd(ss.get("asd") + "");
			appInfo.setAssd(ss.get("assd") + "");
			appInfo.setTsd(ss.get("tsd") + "");
			appInfo.setTssd(ss.get("tssd") + "");
			appInfo.setMemory(ss.get("mem") + "");
			appInfo.setCpu(getCpuInfo());

			record.setPost(String.valueOf(post));

			// Whole seconds since the epoch: 12345678 ms becomes "12345".
			String curTime = String.valueOf(System.currentTimeMillis() / 1000);
			record.setTime(curTime);
			// 业务逻辑上的类型
			record.setTAG(String.valueOf(version));

			record.setPro("5.1");

			record.setAppInfo(appInfo.toJson().toString());
			record.setDeviceStatu(ss.toString());

			/*
			 * 根据version来判断对应的值 10 需要获得当前线程的堆栈和 logcat 的信息，11 只需要 logcat 的信息
			 * 可用内存不足时只传递初始信息
			 */
			Runtime rt = Runtime.getRuntime();
			// Heap headroom in bytes is the room the heap may still grow plus the free space
			// inside it, so max 64 MB, total 20 MB and free 5 MB give 49 MB. Below 3,200,000 bytes
			// the thread dumps and log fetch are skipped.
			long mem = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
			LogUtil.Info(TAG, "freeMemory is : " + mem);
			// Any version other than 10 or 11 leaves otherInfo and log unset.
			switch (version) {
			case 10:
				if (mem < 3200000L) {
					// 则只传递初始信息
					record.setOtherInfo(new JSONArray().toString());
					record.setLog("");
				} else {
					record.setOtherInfo(CrashUtil.threadStatckTraces().toString());
					record.setLog(CrashUtil.fecthLog(context));
				}
				break;
			case 11: // logcatInfo
				if (mem < 3200000L) {
					// 则只传递初始信息
					record.setLog("");
				} else {
					record.setLog(CrashUtil.fecthLog(context));
				}
				break;
			}
			// Runs before net info, activity, error type, message and breadcrumb are set, so
			// logRecord sees the record without those fields.
			LogUtil.logRecord(context, post, version, exception, stack, record);
			record.setNetInfo(netInfo.toJson().toString());
			record.setActivity(CrashUtil.activityName(context));
			// stack and exception are URL-encoded here and decoded again by the compose methods.
			record.setErrorType(URLEncoder.encode(stack, "utf-8"));
			record.setMessage(URLEncoder.encode(exception, "utf-8"));
			record.setBreadcrumb(buildBreadcrumbArray().toString());
			record.setRetryCount(0); // 记录发送数据的失败次数
			record.setUuid(externalkey); // 此UUID是用来唯一职位整个异常对象
			record.setCrashType(ParamPref.getCrashType(context));
			final long endTime = System.currentTimeMillis();
			LogUtil.Info(TAG, "数据采集耗时（毫秒） : " + (endTime - startTime));
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return record;
	}

	/**
	 * 功能:
	 * 
	 * @param ac
	 *            请求的方法
	 * @return String
	 */
	public static String messageHeader(String ac) {
		// tm is the upload time in whole seconds. If a put fails, the keys added so far are still
		// returned.
		JSONObject ja = new JSONObject();
		try {
			ja.put("ak", GlobalValue.getInstance().appkey);
			ja.put("ty", "0");
			ja.put("pro", "5.1"); // 协议版本号
			ja.put("tm", String.valueOf(System.currentTimeMillis() / 1000)); // 上传时间
			ja.put("ac", ac); // request method
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return ja.toString();

	}

	/**
	 * 功能:此方法保存数据到数据库
	 * 
	 * @param context
	 * @param record
	 *            void
	 */
	public static void storeSubmit(Context context, Record record) {
		// A new CrashDB is created on every call.
		CrashDB database = new CrashDB(context);
		database.storeSubmit(record);
	}

}
