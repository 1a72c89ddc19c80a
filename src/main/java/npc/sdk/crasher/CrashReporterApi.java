/*
 * Wires the reporter together from one init call, which sets the shared values before anything
 * reads them.
 */
package npc.sdk.crasher;

import android.content.Context;

import npc.sdk.crasher.conf.NetConfig;

/**
 * Entry point of the crash reporter.
 */
public class CrashReporterApi {
    /**
     * Sets the app's key, channel and device arguments, points the reporter at the crash server,
     * installs the crash handler and registers with the server on a background thread.
     */
    public static void init(final Context context, String appKey, String channel, String url, boolean debug, String[] deviceArgs) {
        GlobalValue value = GlobalValue.getInstance();
        value.appkey = appKey;
        value.channel = channel;
        value.setAppArgs(deviceArgs);
        NetConfig.setProtocol(url);
        LogUtil.setDebug(debug);

        // The handler starts on the calling thread; only registration runs on the new thread, so
        // init returns without waiting for it.
        final ReporterHandler handler = new ReporterHandler();
        handler.start(context);
        new Thread() {
            @Override
            public void run() {
                handler.register(context);
            }
        }.start();
    }
}
