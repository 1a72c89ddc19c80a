/*
 * Holds an ISP string and a network-type string. toJson writes them under the keys "isp" and "nt",
 * using "" for any value never set.
 */
package npc.sdk.crasher.proto;

import npc.sdk.crasher.CrashExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class NetInfo {
	private String isp = "";
	private String nt = "";

	public JSONObject toJson() {
		JSONObject reVal = new JSONObject();
		try {
			reVal.put("isp", isp);
			reVal.put("nt", nt);
			// After a JSONException, the same object is returned, possibly without the "nt" key.
			return reVal;
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return reVal;
	}

	public void setNt(String nt) {
		this.nt = nt;
	}

	public void setIsp(String isp) {
		this.isp = isp;
	}

}
