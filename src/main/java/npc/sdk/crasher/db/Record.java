/*
 * A plain data holder for one crash record, with a getter and setter per field and no logic
 * linking the fields. Every accessor only reads or writes its own field, so no field is checked
 * against another.
 */
package npc.sdk.crasher.db;

/**
 * Holds one crash record. Every String field starts as "" rather than null, so getters return ""
 * until set. retryCount and crashType default to 0 and count to 1.
 */
public class Record{
	/**
	 * id has a setter but no getter, so other code can set it but cannot read it back.
	 */
	private int id;
	private String post = "";
	
	public String getPost() {
		return post;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTime() {
		return time;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setCrashType(int crashType) {
		this.crashType = crashType;
	}

	public String getPro() {
		return pro;
	}

	public String getDeviceStatu() {
		return deviceStatu;
	}

	public String getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNetInfo() {
		return netInfo;
	}

	public String getActivity() {
		return activity;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getLog() {
		return log;
	}

	public String getBreadcrumb() {
		return breadcrumb;
	}

	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getCrashType() {
		return crashType;
	}

	public String getUuid() {
		return uuid;
	}

	public int getCount() {
		return count;
	}

	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}

	/**
	 * Setters store their argument as given, so passing null replaces the "" default and the
	 * matching getter then returns null.
	 */
	public void setPost(String post) {
		this.post = post;
	}

	public void setDeviceStatu(String deviceStatu) {
		this.deviceStatu = deviceStatu;
	}

	public void setNetInfo(String netInfo) {
		this.netInfo = netInfo;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public void setBreadcrumb(String breadcrumb) {
		this.breadcrumb = breadcrumb;
	}

	public void setPro(String pro) {
		this.pro = pro;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAppInfo() {
		return appInfo;
	}
	
	/**
	 * Field initializers run before the constructor body wherever they are declared, so these
	 * defaults are in place before any setter can be called.
	 */
	private String  appInfo= "";				//应用程序信息
	/**
	 * tag_ is reached only through setTAG and getTAG, whose names differ from the get/set pattern
	 * of the other fields.
	 */
	private String tag_ = "";
	private String time = "";
	private String pro = "";
	private String deviceStatu = "";
	private String otherInfo= "";
	private String message = "";
	private String netInfo = "";
	private String activity = "";
	private String errorType = "";
	private String log = "";
	private String breadcrumb = "";
	private String stack = "";
	private int retryCount = 0;
	private int crashType = 0;
	private int count = 1;
	private String uuid = "";
	
	/**
	 * The constructor does nothing, so a new Record holds exactly the declared defaults.
	 */
	public Record(){
	}
	
	public void setTAG(String tag){
		this.tag_ = tag;
	}
	
	public String getTAG(){
		return tag_;
	}
}
