/*
 * Turns throwables into stored records through CommitUtil. uncaughtException is installed as a
 * thread's uncaught handler: it makes its record with 10, stores it and then may start the crash
 * activity. reportException is static and works from any code once GlobalValue holds a context; it
 * makes records with 11 and stores them in CrashDB. stackTrace gives both of them the full printed
 * trace.
 */
package npc.sdk.crasher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.util.CommitUtil;
import platform.Platform;

/**
 * Stores a crash record for an uncaught exception and opens the crash screen; stores handled
 * exceptions through reportException.
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashExceptionHandler";
    /** Set while a handled exception is being stored, so a failure in storing it is not stored. */
    private static boolean reporting;
    private final Context context;

    private CrashExceptionHandler(Context context) {
        this.context = context;
    }

    public static CrashExceptionHandler get(Context context) {
        return new CrashExceptionHandler(context);
    }

    private static String stackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), e);
        // The record is stored before the crash-screen check, so it is kept even when the screen
        // is off.
        Record record = CommitUtil.makeRecord(context, 0, 10, e.toString(), stackTrace(e), UUID.randomUUID().toString());
        CommitUtil.storeSubmit(context, record);
        // The game turns the crash screen off through Platform's openCrashAlertView.
        if (Platform._this != null && !"true".equals(Platform._this.isOpenCrashView))
            return;

        Intent intent = new Intent();
        intent.setClassName(context, "com.zenravio.game.CrashHandlerActivity");
        // NEW_TASK is needed because the context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void reportException(Throwable e) {
        Context context = GlobalValue.getInstance().context;
        // The check and the set happen under one lock, so a report that arrives from any thread
        // while another is being stored is only printed. A null context, before init, is printed
        // too.
        synchronized (CrashExceptionHandler.class) {
            if (reporting || context == null) {
                e.printStackTrace();
                return;
            }
            reporting = true;
        }
        try {
            Record record = CommitUtil.makeRecord(context, 0, 11, e.toString(), stackTrace(e), UUID.randomUUID().toString());
            new CrashDB(context).storeException(record);
        } finally {
            // Cleared in finally so a failing store does not block later reports; the store's
            // exception still reaches the caller.
            synchronized (CrashExceptionHandler.class) {
                reporting = false;
            }
        }
    }
}
