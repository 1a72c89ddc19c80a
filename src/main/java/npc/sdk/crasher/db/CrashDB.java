/*
 * Persists crash and exception Records in the SQLite table crashtable of CrashReporter.db through
 * DBHelper. Every public method is synchronized on the instance and opens and closes its own
 * database handle. Rows with tag 11 are deduplicated exceptions whose ct column counts repeats,
 * and their total is capped by ParamPref.getMaxExceptionNum; rows with tag 10 are kept up to
 * ParamPref.maxCrashAnnalNum. readRecord and toSaveCV map the same columns in opposite directions,
 * and the incrUploadNum methods age rows out by counting upload attempts. Database errors are
 * handed to CrashExceptionHandler.reportException instead of being thrown.
 */
package npc.sdk.crasher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import npc.sdk.crasher.CrashExceptionHandler;
import npc.sdk.crasher.conf.ParamPref;

public class CrashDB {
    private Context context_;
    private DBHelper db_helper = null;

    public CrashDB(Context ctx) {
        this.context_ = ctx;
        initDB();
    }

    /**
     * Columns are looked up by name, so table column order does not matter. crashed_num feeds
     * setRetryCount and max_upload_num feeds setCrashType, the same pairing that toSaveCV writes
     * back.
     */
    private Record readRecord(Cursor cursor) {
        Record data = new Record();
        data.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        data.setPost(cursor.getString(cursor.getColumnIndex("type")));
        data.setTime(cursor.getString(cursor.getColumnIndex("time")));
        data.setTAG(cursor.getString(cursor.getColumnIndex("tag")));
        data.setAppInfo(cursor.getString(cursor.getColumnIndex("dei")));
        data.setPro(cursor.getString(cursor.getColumnIndex("pro")));
        data.setDeviceStatu(cursor.getString(cursor.getColumnIndex("mach")));
        data.setOtherInfo(cursor.getString(cursor.getColumnIndex("oti")));
        data.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
        data.setNetInfo(cursor.getString(cursor.getColumnIndex("nwt")));
        data.setActivity(cursor.getString(cursor.getColumnIndex("act")));
        data.setErrorType(cursor.getString(cursor.getColumnIndex("et")));
        data.setLog(cursor.getString(cursor.getColumnIndex("log")));
        data.setBreadcrumb(cursor.getString(cursor.getColumnIndex("csc")));
        data.setStack(cursor.getString(cursor.getColumnIndex("cpun")));
        data.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        data.setRetryCount(cursor.getInt(cursor.getColumnIndex("crashed_num")));
        data.setCrashType(cursor.getInt(cursor.getColumnIndex("max_upload_num")));
        data.setCount(cursor.getInt(cursor.getColumnIndex("ct")));
        return data;
    }

    /**
     * Runs only from storeException. When the summed ct of tag 11 rows exceeds the limit, it
     * deletes just the single row with the earliest time. With a limit of 50 and a sum of 51, one
     * row goes; if that row had a ct of 3, the sum drops to 48.
     */
    private void removeOldestException() {
        if (excptionSumOfCT() > ParamPref.getMaxExceptionNum(this.context_)) {
            SQLiteDatabase db = this.db_helper.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM crashtable where tag=11 ORDER BY time ASC", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                db.execSQL("Delete From crashtable where _id=" + cursor.getInt(0));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private ContentValues toSaveCV(Record o) {
        ContentValues cv = new ContentValues();
        cv.put("type", o.getPost());
        cv.put("time", o.getTime());
        cv.put("tag", o.getTAG());
        cv.put("dei", o.getAppInfo());
        cv.put("pro", o.getPro());
        cv.put("mach", o.getDeviceStatu());
        cv.put("oti", o.getOtherInfo());
        cv.put("msg", o.getMessage());
        cv.put("nwt", o.getNetInfo());
        cv.put("act", o.getActivity());
        cv.put("et", o.getErrorType());
        cv.put("log", o.getLog());
        cv.put("csc", o.getBreadcrumb());
        cv.put("cpun", o.getStack());
        cv.put("uuid", o.getUuid());
        cv.put("crashed_num", o.getRetryCount());
        cv.put("max_upload_num", o.getCrashType());
        // ct always starts at 1 for a new row; repeats are counted later when storeException
        // updates the existing row.
        cv.put("ct", 1);
        return cv;
    }

    public synchronized void clearAndReset() {
        try {
            SQLiteDatabase db = this.db_helper.getReadableDatabase();
            db.execSQL("delete from crashtable;");
            // Resetting sqlite_sequence makes AUTOINCREMENT ids start again from 1 after the table
            // is emptied.
            db.execSQL("update sqlite_sequence set seq=0 where name='crashtable';");
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        }
    }

    /**
     * Removes only tag 11 exception rows and closes the handle on success and on failure alike;
     * errors are reported, not rethrown.
     */
    public synchronized void delelteAllExcptions() {
        SQLiteDatabase db = null;
        try {
            try {
                db = this.db_helper.getReadableDatabase();
                db.execSQL("DELETE FROM crashtable where tag=11");
                if (db != null) {
                    db.close();
                }
            } catch (Exception e) {
                CrashExceptionHandler.reportException(e);
                if (db != null) {
                    db.close();
                }
            }
        } catch (Throwable th) {
            if (db != null) {
                db.close();
            }
            throw th;
        }
    }

    /**
     * Returns the total ct over tag 11 rows, meaning exception occurrences rather than distinct
     * rows: two rows with ct 4 and 1 give 5. The result stays 0 if the query fails.
     */
    public synchronized int excptionSumOfCT() {
        int sum;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        sum = 0;
        try {
            db = this.db_helper.getWritableDatabase();
            cursor = db.rawQuery("SELECT sum(ct) FROM crashtable where tag=11", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                sum = cursor.getInt(cursor.getColumnIndex("sum(ct)"));
            }
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return sum;
    }

    /**
     * Returns every row regardless of tag; on a failure partway through, the rows already read are
     * returned instead of an error.
     */
    public synchronized List<Record> getAll() {
        ArrayList<Record> rs;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        rs = new ArrayList<>();
        try {
            db = this.db_helper.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM crashtable", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    rs.add(readRecord(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return rs;
    }

    /**
     * Same as getAll but limited to tag 11 rows; the list is empty, never null, when there are
     * none or the query fails.
     */
    public synchronized List<Record> getAllExceptions() {
        ArrayList<Record> rs;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        rs = new ArrayList<>();
        try {
            db = this.db_helper.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM crashtable where tag=11", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    rs.add(readRecord(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return rs;
    }

    /**
     * Each call counts one upload attempt for every row, then deletes rows that have reached
     * ParamPref.maxCrashAnnalNum. With a limit of 3, a row at 2 becomes 3 and is removed in the
     * same call.
     */
    public synchronized void incrUploadNumOfAll() {
        SQLiteDatabase db = null;
        try {
            try {
                db = this.db_helper.getReadableDatabase();
                db.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1");
                db.execSQL("DELETE FROM crashtable where max_upload_num>=" + ParamPref.maxCrashAnnalNum(this.context_));
                if (db != null) {
                    db.close();
                }
            } catch (Exception e) {
                CrashExceptionHandler.reportException(e);
                if (db != null) {
                    db.close();
                }
            }
        } catch (Throwable th) {
            if (db != null) {
                db.close();
            }
            throw th;
        }
    }

    /**
     * Like incrUploadNumOfAll, but only tag 11 rows are incremented. The delete still applies to
     * every tag, so rows of other tags already at or above the limit are removed too.
     */
    public synchronized void incrUploadNumOfExcptions() {
        SQLiteDatabase db = null;
        try {
            try {
                db = this.db_helper.getReadableDatabase();
                db.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1 where tag=11");
                db.execSQL("DELETE FROM crashtable where max_upload_num>=" + ParamPref.maxCrashAnnalNum(this.context_));
                if (db != null) {
                    db.close();
                }
            } catch (Exception e) {
                CrashExceptionHandler.reportException(e);
                if (db != null) {
                    db.close();
                }
            }
        } catch (Throwable th) {
            if (db != null) {
                db.close();
            }
            throw th;
        }
    }

    public void initDB() {
        if (this.db_helper == null) {
            // The helper is created once per CrashDB and reused by every method.
            this.db_helper = new DBHelper(this.context_, "CrashReporter.db", 14);
        }
    }

    /**
     * An exception counts as the same when its message and error type both match an existing tag
     * 11 row; String.valueOf turns null fields into the text "null" so the query still binds. A
     * match bumps ct, moves time forward and returns false, while a new exception is inserted with
     * ct 1 and returns true. Either way, the total cap is then enforced.
     */
    public synchronized boolean storeException(Record o) {
        boolean isStored;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ContentValues cv = null;
        isStored = false;
        try {
            db = this.db_helper.getWritableDatabase();
            cursor = db.rawQuery("SELECT _id FROM crashtable where tag=11 and msg=? and et=?",
                    new String[]{String.valueOf(o.getMessage()), String.valueOf(o.getErrorType())});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                db.execSQL("update crashtable set ct=ct+1 , time=" + o.getTime() + " where _id=" + cursor.getInt(0));
            } else {
                cv = toSaveCV(o);
                if (db.insert("crashtable", null, cv) != -1) {
                    isStored = true;
                }
            }
            removeOldestException();
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        } finally {
            if (cv != null) {
                cv.clear();
            }
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return isStored;
    }

    /**
     * Keeps the tag 10 rows at the limit. When their count equals ParamPref.maxCrashAnnalNum,
     * column 0 of the first row returned is taken as the id to delete before the new row is
     * inserted, so a limit of 5 with 5 rows stays at 5. Returns true only when the insert
     * succeeds.
     */
    public synchronized boolean storeSubmit(Record o) {
        boolean isStored;
        long res;
        isStored = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ContentValues cv = null;
        try {
            db = this.db_helper.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM crashtable where tag=10", null);
            cursor.moveToFirst();
            if (cursor.getCount() == ParamPref.maxCrashAnnalNum(this.context_)) {
                db.execSQL("Delete From crashtable where _id=" + cursor.getInt(0));
            }
            cv = toSaveCV(o);
            res = db.insert("crashtable", null, cv);
            if (res != -1) {
                isStored = true;
            }
        } catch (Exception e) {
            CrashExceptionHandler.reportException(e);
        } finally {
            if (cv != null) {
                cv.clear();
            }
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return isStored;
    }
}
