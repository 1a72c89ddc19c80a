/*
 * Holds app id, build, channel, agent and pay URL, which initGameMsg may overwrite from a JSON
 * file under the game's storage directory. getGambaseDir picks that directory from the target SDK
 * level and an "app_name_en" string resource, so Platform.activity must be set before either call.
 * When the file is absent, the fields keep whatever the setters stored.
 */
package platform.sdk.model;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

import platform.Platform;
import platform.datatracking.LogUtil;

public class SetGameMsg {
    private String appid;
    private String build;
    private String channel;
    private String agent;
    private String payUrl;

    public SetGameMsg() {
    }

    public String getAgent() {
        return this.agent;
    }

    public String getAppid() {
        return this.appid;
    }

    public String getBuild() {
        return this.build;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getGambaseDir() {
        int sdk_int = 0;
        String appname = Platform.activity.getString(Platform.activity.getResources().getIdentifier("app_name_en", "string", Platform.activity.getPackageName()));
        if(Build.VERSION.SDK_INT >= 4) {
            sdk_int = Platform.activity.getApplicationInfo().targetSdkVersion;
        }

        // Apps targeting below 23 use a folder named after the app at the external storage root;
        // others use the app-specific external files directory, and null comes back only below API
        // 8.
        if(sdk_int < 23) {
            return Environment.getExternalStorageDirectory() + "/" + appname + "/";
        } else return Build.VERSION.SDK_INT >= 8 ? Platform.activity.getExternalFilesDir(appname).getAbsolutePath() + "/" : null;
    }

    public String getPayUrl() {
        return this.payUrl;
    }

    public void initGameMsg() {
        this.setInsideTest();
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setInsideTest() {
        try {
            String what = this.getGambaseDir() + "/patch/testNw";
            File f = new File(what);
            // A missing file returns silently; only a read or parse failure logs.
            if(!f.exists()) {
                return;
            }
            FileInputStream fin = new FileInputStream(what);
            // The size from available() is used as the buffer length, so a single read loads the
            // file.
            byte[] text = new byte[fin.available()];
            fin.read(text);
            fin.close();
            String te = new String(text);
            JSONObject jo = new JSONObject(te);
            // Keys are copied in this order: a missing key throws, leaving earlier fields updated
            // and later ones unchanged, and a JSON null becomes the string "null".
            this.agent = "" + jo.get("agent");
            this.channel = "" + jo.get("channel");
            this.appid = "" + jo.get("appid");
            this.payUrl = "" + jo.get("payUrl");
            this.build = "" + jo.get("build");
            LogUtil.info("SdkInvoker", "test:" + te);
        } catch(Exception ex) {
            Log.i("SdkInvoker", "test 不存在");
        }

    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }
}
