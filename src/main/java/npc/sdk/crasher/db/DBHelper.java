/*
 * Creates the schema of the shared database file: one table of crash records and one of queued
 * start posts, each with its own upload counters.
 */
package npc.sdk.crasher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * CrashReporter.db: crashtable (CrashDB) and starttable (StartDB). Both classes open their own
 * helper on the same file, so this one makes both tables.
 */
public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids are never reused, even after rows are deleted.
        db.execSQL("CREATE TABLE crashtable (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, time TEXT,"
                + " tag INTEGER, dei TEXT, pro TEXT, mach TEXT, oti TEXT, msg TEXT, nwt TEXT, act TEXT, et TEXT,"
                + " log TEXT, csc TEXT, cpun TEXT, uuid TEXT, crashed_num INTEGER, max_upload_num INTEGER,"
                + " ct INTEGER)");
        db.execSQL("CREATE TABLE starttable (_id INTEGER PRIMARY KEY AUTOINCREMENT, post TEXT,"
                + " max_upload_num INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version rise drops both tables and recreates them empty, so stored crash and start
        // records are lost.
        db.execSQL("DROP TABLE IF EXISTS crashtable");
        db.execSQL("DROP TABLE IF EXISTS starttable");
        onCreate(db);
    }
}
