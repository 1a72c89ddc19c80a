/*
 * Reports device and game analytics to HTTP endpoints on background threads and keeps failed
 * reports in a local record store for later resending. init sets the record directory, the record
 * file and the on/off switch. data_active sends a one-time activation report and data_common sends
 * keyed event reports; both gather device fields, sign them with an MD5 over the values in key
 * order plus md5Key, and post through tryHttpRequestList. Failed posts are stored as query-string
 * to URL pairs, which checkFailedReportedData replays through repeatCommit. Static fields such as
 * agent, channel and packageName are shared across calls and threads without locking.
 */
package platform.datatracking;

import android.app.Activity;
import android.util.Log;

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

import platform.SharedPreferencesUtil;
import platform.sdk.FileRecord;

public class DataTracking {

    public static final String TAG = "SdkInvoker";

    /**
     * Defaults to true until init runs. checkFailedReportedData, data_active, data_common and
     * hadSendActive check it first, and hadSendActive returns true when it is off so callers skip
     * activation.
     */
    public static Boolean EnableTrack=true;
    private static String sdkAccFile = null;
    private static String sdkAccDir = null;
    public static String packageName = "1.0.6";
    public static String agent = "500";
    public static String channel = "2";
    /**
     * Set by checkFailedReportedData to whether the record store holds any entry at all, which
     * includes activation flags as well as failed reports.
     */
    public static boolean hadFaildRecord = true;

    /**
     * Must run before any record access, since sdkAccDir and sdkAccFile stay null until set here.
     * Only the exact resource text "true" enables tracking, and anything else disables it. A
     * missing resource throws out of this method.
     */
    public static void init(Activity activity, String DIR_data, String FILE_data_acc){
        Log.i(TAG, "DIR:"+DIR_data);
        DataTracking.sdkAccDir = DIR_data;
        DataTracking.sdkAccFile = FILE_data_acc;
        String enable = CAConstants.getString(activity, "enable_data_tracking", "string");
        Log.i(TAG, "enable:"+enable);
        if("true".equals(enable))
            DataTracking.EnableTrack=true;
        else
            DataTracking.EnableTrack=false;
    }

    public static void runInThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Suffix appended to the sorted value string before hashing in data_active and data_common.
     */
    public static final String md5Key = "YOUR_MD5_KEY";

    public static void checkFailedReportedData() {
        LogUtil.info(TAG, "checkFailedReportedData...");
        if(!EnableTrack)
            return;
        runInThread(new Runnable() {

            @Override
            public void run() {
                // Each entry maps a failed query string to the URL it was meant for.
                // Activation-flag entries map to "sended" instead and are skipped by
                // repeatCommit's http prefix check.
                Map<String, String> map = findFileRecordMap();
                if(map.size() > 0) {
                    hadFaildRecord = true;
                }
                else
                    hadFaildRecord = false;
                for(String key : map.keySet()) {
                    // Replays run one after another on this single worker thread, each with the
                    // same 10000 timeout.
                    repeatCommit(map.get(key), key);
                }
            }
        });
    }

    public static void data_active(final Activity activity, final String agent, final String channel, String device) {
        LogUtil.info(TAG, "data_active:"+EnableTrack);
        if(!EnableTrack)
            return;

        // Stored statically so setDendActiveFlag, which reads these fields, builds the same key
        // hadSendActive checks for this agent and channel.
        DataTracking.agent = agent;
        DataTracking.channel = channel;
        final String deviceid = device;
        runInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.info(TAG, "data_active1:"+EnableTrack);
                    packageName = DeviceInfo.getPackageVersionName(activity);
                    String idfa = DeviceInfo.getImei(activity);
                    String mac = DeviceInfo.getMac(activity);
                    String gameid = CAConstants.URL_Realname_gameId;
                    // Unix time in whole seconds, e.g. 1700000123456 ms becomes "1700000123".
                    String dt = ((System.currentTimeMillis() / 1000l)) + "";
                    String phone_type = DeviceInfo.getPhoneType(activity);//手机品牌和型号
                    String phone_net = DeviceInfo.getNetwrokState(activity);
                    String phone_resolution = DeviceInfo.getPhoneResolution(activity);
                    String androidid = DeviceInfo.getAndroidId(activity);
                    String sysversion = DeviceInfo.getSystemVersion(activity);
                    String applicationSessionId = DeviceInfo.getApplicationSessionId();
                    String installId = getInstallId(activity);
                    String rom = DeviceInfo.getROMTotalSize(activity);
                    String ram = DeviceInfo.getRAMTotalMemorySize(activity);
                    String model = DeviceInfo.getSystemModel();

                    LogUtil.info(TAG, "data_active2:"+EnableTrack);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("agent", agent);
                    params.put("androidid", androidid);
                    params.put("application_session_id", applicationSessionId);
                    params.put("channel", channel);
                    params.put("dev", deviceid);
                    params.put("dt", dt);
                    params.put("gameid", gameid); //小游戏Id
                    params.put("imei", idfa);
                    params.put("installid", installId);
                    params.put("mac", mac);
                    params.put("phone_net", phone_net);
                    params.put("phone_os", "android");
                    params.put("phone_resolution", phone_resolution);
                    params.put("phone_type", phone_type);
                    params.put("sysversion", sysversion);
                    params.put("rom", rom);
                    params.put("ram", ram);
                    params.put("model", model);

                    // The signature input is every value concatenated with no separators in
                    // ascending key order. It is taken before any URL encoding, so the token
                    // covers the raw phone_type, phone_resolution, phone_net and mac.
                    Set<String> ks = params.keySet();
                    List<String> l = new ArrayList<String>(ks);
                    Collections.sort(l);

                    StringBuffer sb = new StringBuffer();
                    for(int i = 0; i < l.size(); i++) {
                        String v = params.get(l.get(i));
                        sb.append(String.format("%s", v));
                    }
                    String token = MD5Util.MD5(sb.toString() + md5Key);
                    token = URLEncoder.encode(""+token);
                    phone_type = URLEncoder.encode(""+phone_type);
                    phone_resolution = URLEncoder.encode(""+phone_resolution);
                    phone_net = URLEncoder.encode(""+phone_net);
                    mac = URLEncoder.encode(""+mac);

                    // Overwriting these keys replaces the raw values with encoded ones. The token
                    // is added after signing, so it is not part of its own input.
                    params.put("token", token);
                    params.put("phone_type", phone_type);
                    params.put("phone_resolution", phone_resolution);
                    params.put("phone_net", phone_net);
                    params.put("mac", mac);

                    ks = params.keySet();
                    l = new ArrayList<String>(ks);
                    Collections.sort(l);

                    sb = new StringBuffer();
                    for(int i = 0; i < l.size(); i++) {
                        String k = l.get(i);
                        String v = params.get(k);
                        sb.append(String.format("&%s=%s", k, v));
                    }
                    // Each pair is prefixed with &, so substring(1) drops the leading one, e.g.
                    // "&agent=500&androidid=..." becomes "agent=500&androidid=...". Values other
                    // than the five encoded above are sent as they are.
                    String para = sb.substring(1);
                    String[] url_list = CAConstants.URL_log_active;
                    // An empty dir posts to each URL unchanged until one answers.
                    String repsonse = tryHttpRequestList(url_list, "", para, 10000);
                    if(repsonse == null) {
                        LogUtil.debug(TAG, "data_active 激活数据上报失败， 本地存档");
                        // The key is the full query string and the value is the first URL, the
                        // layout repeatCommit expects on replay. The activation flag is set even
                        // on failure, so hadSendActive stops further activation attempts while the
                        // stored copy is retried.
                        saveFileRecord(para, url_list[0]);
                        setDendActiveFlag();
                        return;
                    }

                    JSONObject jo = new JSONObject(repsonse);
                    // A reply without a "ret" field throws JSONException, which the catch below
                    // swallows, so neither a flag nor a retry record is written.
                    if("0".equals(jo.getString("ret"))) {
                        LogUtil.debug(TAG, "data_active 激活数据上报成功");
                        setDendActiveFlag();
                    }
                    else {
                        LogUtil.debug(TAG, "data_active 激活数据上报失败， 本地存档");
                        saveFileRecord(para, url_list[0]);
                        setDendActiveFlag();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Builds "02" + version + "_" + agent + "_" + channel from the shared static fields and stores
     * it with the value "sended". For example, "1.0.6", "500" and "2" give "021.0.6_500_2".
     */
    public static void setDendActiveFlag() {
        String key = "02" + packageName + "_" + agent + "_" + channel;
        saveFileRecord(key, "sended");
    }

    public static boolean hadSendActive(Activity activity, String agent, String channel) {

        LogUtil.info(TAG, "EnableTrack:"+EnableTrack);
        if(!EnableTrack)
            return true;

        // Refreshes the shared packageName so the key matches the one setDendActiveFlag writes
        // after data_active updates it.
        packageName = DeviceInfo.getPackageVersionName(activity);
        String key = "02" + packageName + "_" + agent + "_" + channel;
        // A null result is read as activation not yet sent.
        String record = findFileRecord(key);
        if(record == null) {
            return false;
        }
        return true;
    }

    private static String findFileRecord(String task) {
        LogUtil.debug(TAG, "findFileRecord:" + sdkAccDir+" : " + sdkAccFile + "  key:" + task);
        // Reloading before each read or write makes every helper here work against the directory
        // and file set in init.
        FileRecord.loadRecord(sdkAccDir, sdkAccFile);
        String ret = FileRecord.readFileRecord(task);
        return ret;
    }

    private static Map<String,String> findFileRecordMap() {
        LogUtil.debug(TAG, "findFileRecordMap:" + sdkAccDir+" : " + sdkAccFile);
        FileRecord.loadRecord(sdkAccDir, sdkAccFile);
        return FileRecord.readFileRecordMap();
    }

    private static void saveFileRecord(String key, String url) {
        LogUtil.debug(TAG, "saveFileRecord:" + sdkAccDir+" : " + sdkAccFile);
        LogUtil.debug(TAG, "saveFileRecord: "+key+" : " + url);
        FileRecord.loadRecord(sdkAccDir, sdkAccFile);
        FileRecord.saveFileRecord(key, url);
    }

    private static void deleteFileRecord(String key) {
        LogUtil.debug(TAG, "deleteFileRecord:" + sdkAccDir+" : " + sdkAccFile);
        FileRecord.loadRecord(sdkAccDir, sdkAccFile);
        FileRecord.deleteFileRecord(key);
    }

    /**
     * para is the stored URL and key is the stored query string, the reverse of saveFileRecord's
     * argument order. Values not starting with http, such as activation flags, are left alone.
     */
    public static void repeatCommit(String para, String key) {
        if(!para.startsWith("http"))
            return;
        LogUtil.debug(TAG, "repeatCommit: "+para+" : " + key);
        // Posts the stored query string to the stored URL only, with no fallback list. A null
        // response keeps the record for the next pass.
        String repsonse = tryHttpRequestList(new String[]{para}, "", key, 10000);
        LogUtil.debug(TAG, "" + repsonse);
        if(repsonse == null)
            return;
        try {
            JSONObject jo = new JSONObject(repsonse);
            if("0".equals(jo.getString("ret"))) {
                // Only a reply with ret "0" removes the record. Any other ret, or a reply that is
                // not JSON, keeps it.
                deleteFileRecord(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报统计数据
     * @param repeat 上报不成功时是否补偿，为true时保存文件补发
     */
    public static void data_common(final Activity activity, final boolean repeat, final String logkey ,final String agent, final String channel, String device, final Object[] args) {

        LogUtil.info(TAG, "data_common1 EnableTrack:"+EnableTrack);
        // Unlike data_active, agent and channel are updated even when tracking is disabled.
        DataTracking.agent = agent;
        DataTracking.channel = channel;

        if(!EnableTrack) {
            return ;
        }
LogUtil.info(TAG, "data_common2");
        final String deviceid = device;

        runInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    packageName = DeviceInfo.getPackageVersionName(activity);

                    String imei = DeviceInfo.getImei(activity);
                    LogUtil.info(TAG, "data_common3");
                    String mac = DeviceInfo.getMac(activity);
                    String gameid = CAConstants.URL_Realname_gameId;
                    String dt = ((System.currentTimeMillis() / 1000l)) + "";
                    String phone_type = DeviceInfo.getPhoneType(activity);//手机品牌和型号
                    String phone_net = DeviceInfo.getNetwrokState(activity);
                    String phone_resolution = DeviceInfo.getPhoneResolution(activity);
                    String androidid = DeviceInfo.getAndroidId(activity);
                    String sysversion = DeviceInfo.getSystemVersion(activity);
                    // 必要字段都不为空时才上报
                    int i = (gameid !=null ?1:0) & (androidid != null ? 1 : 0) & (agent != null ? 1 : 0) & (channel != null ? 1 : 0) & (imei!= null ? 1 : 0);
                    i = i & (mac !=null ?1:0);
                    i=  i & (phone_net !=null ?1:0);
                    i=  i & (phone_resolution !=null ?1:0);
                    i=  i & (deviceid !=null ?1:0);
                    i=  i & (dt !=null ?1:0);
                    i=  i & (phone_type !=null ?1:0);
                    i=  i & (getInstallId(activity) !=null ?1:0);
                    i=  i & (logkey !=null ?1:0);
                    i=  i & (DeviceInfo.getApplicationSessionId() !=null ?1:0);
                    if(i == 0)
                        return ;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("game", gameid);//小游戏Id
                    params.put("androidid", androidid);
                    params.put("agent", agent);
                    params.put("channel", channel);
                    params.put("imei", imei != null ? imei : androidid);
                    params.put("mac", mac);
                    params.put("phone_net", phone_net);
                    params.put("phone_resolution", phone_resolution);
                    params.put("dev", deviceid);
                    params.put("phone_os", "android");
                    params.put("dt", dt);
                    params.put("pt", "android");
                    params.put("idfa",mac);
                    params.put("imeiidfa",mac);
                    params.put("phone_type", phone_type);
                    params.put("installid", getInstallId(activity));
                    params.put("logkey",logkey);
                    params.put("application_session_id", DeviceInfo.getApplicationSessionId());
                    params.put("ram", DeviceInfo.getRAMTotalMemorySize(activity));
                    params.put("rom", DeviceInfo.getROMTotalSize(activity));
                    params.put("model", DeviceInfo.getSystemModel());
LogUtil.info(TAG, "data_common4");
                    LogUtil.info("SdkInvoker", "systemVersion>>>" + sysversion);
                    //做一次参数和签名解析
                    if (args != null)
                    {
                        // args holds alternating keys and values, each turned into a string with
                        // "" +, so a null becomes "null". A pair whose key matches a built-in
                        // field, e.g. "channel", replaces that field before signing.
                        for (int i1 = 0; i1 < args.length; i1 += 2) {
                            params.put("" + args[i1], "" + args[i1 + 1]);
                        }
                    }
                    // Signs the values concatenated in key order plus md5Key, then adds the token
                    // afterwards so it is excluded from its own input.
                    String token = MD5Util.MD5(getSortPramas(params, 1)+md5Key);
                    params.put("token",token);


                    // Type 2 URL-encodes every value, unlike data_active, which encodes only five.
                    String para = getSortPramas(params, 2);
                    String [] url_list = CAConstants.URL_log_common ;
                    // logkey is appended as a path segment to each base URL. The stored retry URL
                    // uses the first base with the same segment, so repeatCommit can post to it
                    // directly.
                    String repsonse = tryHttpRequestList(url_list, "/" + logkey, para, 10000);
LogUtil.info(TAG, "data_common5:"+repsonse);
                    if(repsonse == null) {
                        LogUtil.debug(TAG, "data_active common数据上报失败");
                        // Without repeat, a failed report is dropped.
                        if(repeat)
                            saveFileRecord(para, url_list[0]+"/"+logkey);
                        return;
                    }

                    JSONObject jo = new JSONObject(repsonse);
                    if("0".equals(jo.getString("ret"))) {
                        LogUtil.debug(TAG, "data_active common数据上报成功");
                    }
                    else {
                        LogUtil.debug(TAG, "data_active common数据上报失败");
                        if(repeat)
                            saveFileRecord(para, url_list[0]+"/"+logkey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 根据参数进行排序，组装生成签名字符串或他查询字符串
    *@param type 1- 直接拼接值   2-正常拼接参数及参数值
     */
    public static String getSortPramas(Map<String,String> params,int type){
        // Keys are sorted in natural String order. For example, {b=2, a=x y} gives "x y2" for type
        // 1 and "a=x+y&b=2" for type 2. Any type other than 1 builds the query form.
        Set<String> ks = params.keySet();
        List<String> l = new ArrayList<String>(ks);
        Collections.sort(l);

        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < l.size(); i++) {
            String k = l.get(i);
            String v = params.get(k);
if(type==1)
{
    sb.append(v);
}else{
    if(i!=0)
        sb.append("&");
    // Prefixing with "" turns a null value into the text "null", so encoding never receives null.
    v =""+v;
    v= URLEncoder.encode(v);
    sb.append(k).append("=").append(v);
}

        }
        return sb.toString();
    }

    /**
     * Returns a random UUID generated on first use and kept under key InstallId in the InstallId
     * preferences, so later calls return the same value.
     */
    public static String getInstallId(Activity activity) {
        String okInsid = SharedPreferencesUtil.find(activity, "InstallId", "InstallId");

        if (okInsid == null) {
            // The second lookup under the class lock stops two threads that both missed the first
            // read from each saving a different UUID, provided the save is visible to the next
            // find.
            synchronized (DataTracking.class) {
                okInsid = SharedPreferencesUtil.find(activity, "InstallId", "InstallId");
                if (okInsid == null) {
                    okInsid = UUID.randomUUID().toString();
                    SharedPreferencesUtil.save(activity, "InstallId", "InstallId", okInsid);
                }
            }
        }

        LogUtil.info(TAG, "install_id:" + okInsid);
        return okInsid;
    }

    /**
     * Posts para to each URL with dir appended, in array order, and returns element 0 of the first
     * non-null result. It returns null when every attempt yields null or the list is empty, and a
     * null list throws.
     */
    public static String tryHttpRequestList(String[] url_list, String dir, String para, int timeout) {
        String[] retArr = null;
        for(int i = 0; i < url_list.length; i++) {
            String url = url_list[i] + dir;
            LogUtil.debug(TAG, url+"?"+para);
            retArr = OkHttpUtil.createHttpPost(url, para, timeout, null);
            LogUtil.debug(TAG, "" + retArr);
            if(retArr != null)
                return retArr[0];
        }
        return null;
    }

}
