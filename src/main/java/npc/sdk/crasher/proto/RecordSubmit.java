/*
 * Builds one of two JSON shapes from shared fields. toExcption writes act, et, log, ty, msg, csc,
 * tm and ct. toNormal writes act, et, log, uuid, ty, oti, csc, tm and ct, so only toExcption
 * carries the message and only toNormal carries uuid and otherInfo.
 */
package npc.sdk.crasher.proto;

import npc.sdk.crasher.CrashExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordSubmit {
	private String action = "";
	private String errorType = "";
	private String log = "";
	private String type = "";
	private String message = "";
	private String time = "";
	private int count = 0;
	private String uuid = "";
	/**
	 * callStack and otherInfo start as Java null, and org.json put drops a key whose value is
	 * null, so csc and oti are left out until a setter runs.
	 */
	private Object callStack = null;
	private Object otherInfo=null;
	public void setOtherInfo(JSONArray otherInfo) {
		// A null argument is turned into JSONObject.NULL, so the key is written as an explicit
		// JSON null instead of being left out.
		if(otherInfo!=null)
			this.otherInfo = otherInfo;
		else this.otherInfo=JSONObject.NULL;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setCallStack(JSONArray callStack) {
		// callStack follows the same rule as otherInfo: after setCallStack(null), csc appears as
		// JSON null; if the setter is never called, csc is absent.
		if(callStack!=null)
			this.callStack = callStack;
		else this.callStack=JSONObject.NULL;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public RecordSubmit() {
	}

	public JSONObject toExcption() {
		JSONObject reVal = new JSONObject();
		try {
			reVal.put("act", action);
			reVal.put("et", errorType);
			reVal.put("log", log);
			reVal.put("ty", type);
			reVal.put("msg", message);
			reVal.put("csc", callStack);
			reVal.put("tm", time);
			// count defaults to 0, so ct is 0 unless setCount has run.
			reVal.put("ct", count);
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return reVal;
	}

	public JSONObject toNormal() {
		JSONObject reVal = new JSONObject();
		try {
			reVal.put("act", action);
			reVal.put("et", errorType);
			reVal.put("log", log);
			reVal.put("uuid", uuid);
			reVal.put("ty", type);
			reVal.put("oti", otherInfo);
			reVal.put("csc", callStack);
			reVal.put("tm", time);
			reVal.put("ct", count);
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return reVal;
	}
}
