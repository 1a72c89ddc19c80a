package npc.sdk.crasher.db;

/**
 * Holds one crash record. Every String field starts as "" rather than null, so getters return ""
 * until set. retryCount and crashType default to 0 and version to 1.
 */
public class Record{
	private int id;
	private String post = "";
	
	public String getPost() {
		return post;
	}

	/**
	 * id can be written here, but no getter for it is shown in this class.
	 */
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

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getModel() {
		return model;
	}

	public String getBrand() {
		return brand;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getNetwork() {
		return network;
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

	public String getExtra() {
		return extra;
	}

	public int getVersion() {
		return version;
	}

	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public void setDeviceStatu(String deviceStatu) {
		this.deviceStatu = deviceStatu;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setPro(String pro) {
		this.pro = pro;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAppInfo() {
		return appInfo;
	}
	
	/**
	 * Declared after the accessors. Field order has no effect on behaviour.
	 */
	private String  appInfo= "";				//应用程序信息
	private String tag_ = "";
	private String time = "";
	private String pro = "";
	private String deviceStatu = "";
	private String uuid= "";
	private String imei = "";
	private String model = "";
	private String brand = "";
	private String osVersion = "";
	private String sdkVersion = "";
	private String network = "";
	private String stack = "";
	private int retryCount = 0;
	private int crashType = 0;
	private int version = 1;
	private String extra = "";
	
	public Record(){
	}
	
	/**
	 * setTAG and getTAG read and write the field tag_. They are not JavaBean-style names for a
	 * "tag" property.
	 */
	public void setTAG(String tag){
		this.tag_ = tag;
	}
	
	public String getTAG(){
		return tag_;
	}
}
