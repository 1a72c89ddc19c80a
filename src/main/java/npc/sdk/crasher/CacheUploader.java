/*
 * Uploads the stored start and crash records on a new thread each time start runs. upload first
 * checks the network. It then posts every start record from StartDB to the registration address
 * and every crash record from CrashDB to the submission address. Each table is cleared or has its
 * counts raised depending on whether all its posts were accepted. send is the shared post: it
 * takes the channel from GlobalValue and the timeout from ParamPref, and reads the server's
 * answer.
 */
package npc.sdk.crasher;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.HttpSubmit;
import npc.sdk.crasher.util.CommitUtil;

import org.json.JSONObject;

/**
 * Sends the stored start and crash records to the crash server on a thread of its own. When the
 * server takes every record of a table ("en" 0), the table is cleared; otherwise each record's
 * upload count goes up, and a record that reaches the limit is dropped.
 */
public class CacheUploader {
    private final Context context;

    private CacheUploader(Context context) {
        this.context = context;
    }

    public static CacheUploader getUploader(Context context) {
        return new CacheUploader(context);
    }

    public void start() {
        new Thread("CacheUploader") {
            @Override
            public void run() {
                upload();
            }
        }.start();
    }

    /**
     * True only for a non-empty answer that parses as JSON with "en" equal to 0; a missing "en"
     * reads as -1, and a parse failure counts as not sent.
     */
    private boolean send(String url, JSONObject body) {
        String answer = HttpHandler.report(url, body.toString(), GlobalValue.getInstance().channel, ParamPref.getTimeout(context));
        try {
            return !TextUtils.isEmpty(answer) && new JSONObject(answer).optInt("en", -1) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The lock is per instance, and getUploader returns a new instance on each call.
     */
    public synchronized void upload() {
        if (!NetConfig.netConnected(context))
            return;
        String url = NetConfig.hostProtocol("/cpi/crash");

        StartDB starts = new StartDB(context);
        List<HttpSubmit> submits = starts.getAllToSubmit();
        if (!submits.isEmpty()) {
            boolean sent = true;
            for (HttpSubmit submit : submits) {
                JSONObject body = submit.toJSONObject();
                // &= still evaluates the post for every later record after one fails, so all are
                // tried. A null body is not posted and marks the table as unsent. The address
                // becomes the base plus "/cpi/crash/register".
                sent &= body != null && send(url.replace("submore", "register"), body);
            }
            if (sent)
                starts.clearAndReset();
            else
                starts.incrUpdloaNumOfAllRecords();
        }

        CrashDB crashes = new CrashDB(context);
        List<Record> records = crashes.getAll();
        if (!records.isEmpty()) {
            boolean sent = true;
            for (Record record : records) {
                // Records tagged "10" are composed as exceptions, all others as normal records.
                boolean crash = "10".equals(record.getTAG());
                try {
                    JSONObject body = new JSONObject(crash ? CommitUtil.composeAsException(record) : CommitUtil.composeAsNormal(record));
                    body.put("hd", new JSONObject(CommitUtil.messageHeader(crash ? HttpSubmit.SubmitAct : HttpSubmit.ExceptionAct)));
                    sent &= send(url, body);
                } catch (Exception e) {
                    sent = false;
                }
            }
            if (sent)
                crashes.clearAndReset();
            else
                crashes.incrUploadNumOfAll();
        }
    }
}
