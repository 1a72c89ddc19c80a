/*
 * Pairs an action label with raw JSON text. toJSONObject parses that text again on each call and
 * returns null after reporting a parse failure. action_ is set here, but nothing in this class
 * reads it.
 */
package npc.sdk.crasher.proto;

import npc.sdk.crasher.CrashExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpSubmit{
	
	public static final String SubmitAct = "submit";
	public static final String ExceptionAct = "exception";
	
	private String action_;
	private String post_data_;
	
	public void setAction(String action){
		this.action_ = action;
	}
	
	public void setPostData(String postdata){
		this.post_data_ = postdata;
	}
	
	public JSONObject toJSONObject(){
		try {
			return new JSONObject(post_data_);
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return null;
	}
}
