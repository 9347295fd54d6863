/*
 * Stores one integer progress value per task id in the download table of download.db. Each call
 * opens a new helper and database, runs one query or write, and closes the cursor and database in
 * finally. All three methods are static synchronized, so they share the class lock.
 */
package com.bralevo.shiwan.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DownloadDao {

	/**
	 * Inserts or updates the single progress row for taskId. The class-level lock keeps the select
	 * and the write from interleaving with another call in this process.
	 */
	public synchronized static void saveProgress(Context context, String taskId, int progress) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			database = openDatabase(context);
			// The table has no unique key on userId; running this select and the following write
			// under the lock is what keeps one row per taskId.
			cursor = database.rawQuery("select * from download where userId = ?", new String[] { taskId });
			if (cursor != null && cursor.getCount() > 0) {
				database.execSQL("update download set progress=? where userId = ?",
						new Object[] { progress, taskId });
			} else {
				database.execSQL("insert into download (userId,progress) values(?,?)", new Object[] { taskId,
						progress });
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Closing in finally frees the connection even when the SQL throws.
			if (database != null) {
				database.close();
			}
		}
	}

	/**
	 * Returns 0 when taskId has no row or the query fails.
	 */
	public synchronized static int getProgress(Context context, String taskId) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		// Stays 0 when no row matches or a SQLException is caught, so callers cannot tell "no
		// progress" from "never saved".
		int progress = 0;
		try {
			database = openDatabase(context);
			cursor = database.rawQuery("select progress from download where userId = ?",
					new String[] { taskId });
			// If duplicate rows exist, only the first row returned is read.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				progress = cursor.getInt(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		return progress;
	}

	/**
	 * Returns a freshly opened writable database; the caller owns it and must close it, as both
	 * methods above do.
	 */
	public synchronized static SQLiteDatabase openDatabase(Context context) {
		DownloadDatabaseHelper helper = new DownloadDatabaseHelper(context);
		return helper.getWritableDatabase();
	}

}
