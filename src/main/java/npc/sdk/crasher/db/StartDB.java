/*
 * Keeps the start-up post strings in the starttable table of CrashReporter.db, through a DBHelper
 * that the constructor creates. Rows are read back as HttpSubmit objects with action "register".
 * Each row has an upload counter, and a row is deleted once its counter reaches a limit read from
 * ParamPref. Every public method is synchronized on the instance and opens and closes the database
 * inside the call. Exceptions go to CrashExceptionHandler.reportException, and the method then
 * returns false, null or an empty list.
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
import npc.sdk.crasher.proto.HttpSubmit;

public class StartDB {
	private DBHelper db_helper_ = null;
	private Context context_;

	public StartDB(Context ct) {
		context_ = ct;
		initDB();
	}

	synchronized public void initDB() {
		// Only the first call creates the helper, so the constructor's call leaves db_helper_
		// non-null for every later method.
		if (db_helper_ == null)
			db_helper_ = new DBHelper(context_, "CrashReporter.db", 14);
	}

	public synchronized boolean store(String post) {
		boolean flag = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ContentValues cv = null;
		try {
			db = db_helper_.getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);
			int allRecordNum = 50;
			cursor.moveToFirst();
			// The test is equality, so a row is removed only when the table holds exactly 50 rows.
			// With 50 rows, one row is deleted and the insert brings the count back to 50.
			if (cursor.getCount() == allRecordNum) {
				// 如果达到50条就删除第一条
				int minId = cursor.getInt(0);
				String sql = "Delete From " + "starttable" + " where _id="
						+ minId;
				db.execSQL(sql);

			}
			cv = new ContentValues();
			cv.put("post", post);
			// A new row starts with an upload counter of 0, which the incr methods raise.
			cv.put("max_upload_num", 0);
			db.insert("starttable", null, cv);
			// flag becomes true once insert returns without throwing; the row id that insert
			// returns is not checked.
			flag = true;
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (cv != null)
				cv.clear();
			if (db != null)
				db.close();
		}
		return flag;
	}

	/**
	 * 清除启动表中的所以数据并重新设置自增字段
	 */
	public synchronized void clearAndReset() {
		try {
			SQLiteDatabase db = db_helper_.getReadableDatabase();
			// 清除表中的所有数据
			db.execSQL("delete from starttable;");
			// 重新设置自增字段
			db.execSQL("update sqlite_sequence set seq=0 where name='starttable';");
			db.close();
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}

	}

	public synchronized void incrUpdloadNumOf(int id) {
		SQLiteDatabase db = null;
		try {
			db = db_helper_.getReadableDatabase();
			// id为-1时直接取_id最大的条目
			String sql = null;
			if (id == -1) {
				sql = "update starttable set max_upload_num=max_upload_num+1 where _id"
						+ "=(select max(_id) from starttable)";
			} else {
				sql = "update starttable set max_upload_num=max_upload_num+1 where _id="
						+ id;
			}
			db.execSQL(sql);
			// This limit comes from maxCrashAnnalNum. If it is 3, a row whose counter goes from 2
			// to 3 is deleted in the same call.
			sql = "Delete From starttable where max_upload_num>=" + ParamPref.maxCrashAnnalNum(context_);
			db.execSQL(sql);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public synchronized void incrUpdloaNumOfAllRecords() {
		SQLiteDatabase db = null;
		try {
			db = db_helper_.getReadableDatabase();
			String sql = "update starttable set max_upload_num=max_upload_num+1";
			db.execSQL(sql);
			// This method uses maxUploadNum as its limit, not the maxCrashAnnalNum used by
			// incrUpdloadNumOf.
			sql = "delete From starttable where max_upload_num>=" + ParamPref.maxUploadNum(context_);
			db.execSQL(sql);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close(); 
			}
		}
	}

	public synchronized void remove(int id) {
		SQLiteDatabase db = null;
		try {
			db = db_helper_.getWritableDatabase();
			// id为-1时直接删除_id最大的条目
			String sql = null;
			if (id == -1) {
				sql = "Delete From " + "starttable" + " where _id"
						+ "=(select max(_id) from starttable)";
			} else {
				sql = "Delete From " + "starttable" + " where _id=" + id;
			}
			db.execSQL(sql);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public synchronized HttpSubmit getLastToSubmit() {
		Cursor cursor = null;
		HttpSubmit reVal = null;
		SQLiteDatabase db = null;
		try {
			db = db_helper_.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);
			int allRecordNum = cursor.getCount();
			if (allRecordNum > 0) {
				// The last row in cursor order is the one returned, and column 1 is taken as its
				// post text.
				cursor.moveToLast();
				reVal = new HttpSubmit();
				reVal.setAction("register");
				reVal.setPostData(cursor.getString(1));
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return reVal;
	}
	
	public synchronized List<HttpSubmit> getAllToSubmit(){
		Cursor cursor = null;
		HttpSubmit reVal = null;
		List<HttpSubmit> list = new ArrayList<HttpSubmit>();
		SQLiteDatabase db = null;
		try {
			db = db_helper_.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);
			int allRecordNum = cursor.getCount();
			if (allRecordNum > 0) {
				// The do-while runs only after a count above zero has been confirmed, so the first
				// row always exists. The list keeps cursor order.
				cursor.moveToFirst();
				do{
					reVal = new HttpSubmit();
					reVal.setAction("register");
					reVal.setPostData(cursor.getString(1));
					list.add(reVal);
				}while(cursor.moveToNext());
				
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return list;
	
	}

}
