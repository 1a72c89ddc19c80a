/*
 * Collects application and device description strings under short keys. toJson writes each of the
 * 16 fixed fields under its own name, then adds the key/value pairs from appArgs. Every field
 * starts as "" and appArgs starts as null, so an AppInfo with nothing set still emits all 16 keys
 * with empty values.
 */
package npc.sdk.crasher.proto;

import android.util.Log;

import java.util.Arrays;

import npc.sdk.crasher.CrashExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
	private String und = "";
	private String av = "";
	private String pgn = "";
	private String on = "";
	private String ov = "";
	private String mt = "";
	private String pro = "";
	private String sv = "";
	private String chid = "";
	private String versionCode = "";
	private String tsd = "";
	private String asd = "";
	private String tssd = "";
	private String assd = "";
	private String memory = "";
	private String cpu = "";
	/**
	 * While appArgs is null, toJson adds no extra keys.
	 */
	private String appArgs[] = null;
	
	public String[] getAppArgs() {
		return appArgs;
	}

	public String getAsd() {
		return asd;
	}

	public String getAssd() {
		return assd;
	}

	public String getAv() {
		return av;
	}

	public String getChid() {
		return chid;
	}

	public String getCpu() {
		return cpu;
	}

	public String getMemory() {
		return memory;
	}

	public String getMt() {
		return mt;
	}

	public String getOn() {
		return on;
	}

	public String getOv() {
		return ov;
	}

	public String getPgn() {
		return pgn;
	}

	public String getPro() {
		return pro;
	}

	public String getSv() {
		return sv;
	}

	public String getTsd() {
		return tsd;
	}

	public String getTssd() {
		return tssd;
	}

	public String getUnd() {
		return und;
	}

	public String getVersionCode() {
		return versionCode;
	}

	/**
	 * The array reference is stored as given, so later changes to the caller's array show up in
	 * toJson.
	 */
	public void setAppArgs(String[] args) {
		this.appArgs = args;
	}

	public void setAsd(String asd) {
		this.asd = asd;
	}

	public void setAssd(String assd) {
		this.assd = assd;
	}

	public void setAv(String av) {
		this.av = av;
	}

	/**
	 * setChannel and setChid both write chid, so the later of the two calls wins.
	 */
	public void setChannel(String channel) {
		this.chid = channel;
	}
	
	public void setChid(String chid) {
		this.chid = chid;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}

	public void setMt(String mt) {
		this.mt = mt;
	}

	/**
	 * setOV and setOv both write ov.
	 */
	public void setOV(String ov) {
		this.ov = ov;
	}
	
	public void setOn(String on) {
		this.on = on;
	}

	public void setOv(String ov) {
		this.ov = ov;
	}

	public void setPgn(String pgn) {
		this.pgn = pgn;
	}

	public void setPro(String pro) {
		this.pro = pro;
	}

	public void setSv(String sv) {
		this.sv = sv;
	}

	public void setTsd(String tsd) {
		this.tsd = tsd;
	}

	public void setTssd(String tssd) {
		this.tssd = tssd;
	}

	public void setUnd(String und) {
		this.und = und;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
	
	public JSONObject toJson(){
		
		JSONObject reVal = new JSONObject();
		try{
			reVal.put("und",this.und);
			reVal.put("av",this.av);
			reVal.put("pgn",this.pgn);
			reVal.put("on",this.on);
			reVal.put("ov",this.ov);
			reVal.put("mt",this.mt);
			reVal.put("pro",this.pro);
			reVal.put("sv",this.sv);
			reVal.put("chid",this.chid);
			reVal.put("versionCode",this.versionCode);
			reVal.put("tsd",this.tsd);
			reVal.put("asd",this.asd);
			reVal.put("tssd",this.tssd);
			reVal.put("assd",this.assd);
			reVal.put("memory",this.memory);
			reVal.put("cpu",this.cpu);
			// The entries alternate key and value: {"k1","a","k2","b"} adds k1:"a" and k2:"b". A
			// key equal to a fixed key replaces that fixed value. An odd-length array reads past
			// the end on its last index; that exception is not a JSONException, so the catch below
			// does not stop it.
			if(this.appArgs!=null){
				Log.i("SdkInvoker","appArgs:"+Arrays.toString(this.appArgs));
				// appArgs为键值对交替排列
				for(int i = 0;i<this.appArgs.length;i+=2){
					Log.i("SdkInvoker",""+i);
					reVal.put(this.appArgs[i], this.appArgs[i+1]);
				}
			}
		}catch(JSONException e){
			CrashExceptionHandler.reportException(e);
		}
		return reVal;
	}
}
