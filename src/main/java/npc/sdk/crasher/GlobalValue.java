/*
 * Holds process-wide SDK state: a lazily created shared instance, feature switches, identifying
 * strings, app and network info, and CPU counters that monitCpu fills from a background thread, so
 * they stay null until its first successful read.
 */
package npc.sdk.crasher;

import android.app.Application;
import android.content.Context;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.NetInfo;

public class GlobalValue extends Application {
	public static GlobalValue value_ = null;
	public static synchronized GlobalValue getInstance() { 
		if (value_ == null)
			value_ = new GlobalValue();
		return value_; 
	}
	
	public static BreadList breadList = new BreadList();
	/** The start time in seconds, sent with the breadcrumbs. */
	public static long timestamp = System.currentTimeMillis() / 1000;
	public boolean printCrashLog = true;
	public static long lastSample = 0;
	public static long lastSelfSample = 0;
	
	//Thread
	public Set<Long> threads = new HashSet<Long>();
	
	public Context context;
	public boolean started = false;
	
	public boolean netEnabled = true;
	public boolean cpuEnabled = true;
	public boolean crashEnabled = true;
	
	public String appkey = "";
	public String channel = "";
	public String userinfo = "";
	
	private NetInfo net_info = null;
	private AppInfo app_info = null;
	
	/**
	 * Boxed so null can mean no sample taken yet; each monitCpu run overwrites both from another
	 * thread.
	 */
	public Long total_cpu = null;
	public Long self_cpu = null;
	
	public String[] appArgs = null;
	public void setAppArgs(String[] args){
		appArgs = args;
	}
	public String[] getAppArgs(){
		return appArgs;
	}
	
	public AppInfo getAppInfo(){
		return app_info;
	}
	
	public void setAppInfo(AppInfo appInfo){
		app_info = appInfo;
	}
		
	public void setNetInfo(NetInfo netInfo){
		net_info = netInfo;
	}
	
	public NetInfo getNetInfo(){
		return net_info;
	}
	
	public void monitCpu(){
		
		new Thread(){
			@Override
			public void run() {
				try {
					RandomAccessFile total = new RandomAccessFile("/proc/stat", "r");
					RandomAccessFile self = new RandomAccessFile("/proc/" + android.os.Process.myPid() + "/stat" , "r");
					
					String ts = total.readLine();
					String ss = self.readLine();
					total.close();
					self.close();
					
					// The /proc/stat line starts with "cpu" followed by two spaces, so splitting
					// on one space leaves an empty t[1] and the counters begin at t[2].
					String[] t = ts.split(" ");
					String[] s = ss.split(" ");
					
					// Sums user, nice, system, idle, iowait, irq and softirq jiffies, t[2] to
					// t[8]; for example 100 200 300 4000 50 6 7 gives 4663.
					long t_cpu = Long.parseLong(t[2]) 
							+ Long.parseLong(t[3]) + Long.parseLong(t[4])
							+ Long.parseLong(t[5]) + Long.parseLong(t[6])
							+ Long.parseLong(t[7]) + Long.parseLong(t[8]);
					
					long s_cpu = Long.parseLong(s[13]) + Long.parseLong(s[14])
							+ Long.parseLong(s[15]) + Long.parseLong(s[16]);
					
					total_cpu = t_cpu;
					self_cpu = s_cpu;										
					
				} catch (Exception e) {
					// Any read or parse failure leaves the previous values in place and is sent to
					// the crash reporter instead.
					CrashExceptionHandler.reportException(e);
				}
				super.run();
			}}.start();
	}
	
}
