/*
 * Records sign-in dates grouped by month in the dates table of the database opened by
 * SignDateDatabaseHelper. Each method opens the database, does one delete, insert or query, and
 * closes it again. All three are synchronized on this instance, so calls through one SignDateDao
 * do not overlap.
 */
package com.bralevo.shiwan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SignDateDao {

	private SignDateDatabaseHelper dbHelper;

	public SignDateDao(Context context) {
		dbHelper = new SignDateDatabaseHelper(context);
	}

	/**
	 * 删除指定月份的签到日期
	 *
	 * @return 删除的条目数量
	 */
	public synchronized int deleteMonth(int month) {
		// The month column is TEXT, so the int is matched as a string; for example, deleteMonth(3)
		// removes rows whose month is "3".
		SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
		// 调用删除方法
		int delete = sqLiteDatabase.delete("dates", "month=?", new String[] { month + "" });
		// 释放SQLiteDatabase占用的资源
		sqLiteDatabase.close();
		return delete;
	}

	/**
	 * 添加签到日期
	 *
	 * @return 新插入条目的行 ID(返回 -1 表明添加失败)
	 */
	public synchronized long insertDate(int month, String date) {
		// Returns -1 on a failed insert instead of throwing.
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// 创建ContentValues
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("month", month);
		// 调用插入方法
		long insert = database.insert("dates", null, values);
		database.close();
		// 释放SQLiteDatabase占用的资源
		database.close();
		return insert;
	}

	/**
	 * Returns the dates stored for the month, in whatever order SQLite yields since the query has
	 * no ORDER BY, or an empty list when none match. An exception while reading is printed and the
	 * dates read so far are returned.
	 */
	public synchronized List<String> getDatesByMonth(int month) {
		List<String> dates = new ArrayList<>();
		// 查询指定月份的所有日期
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor query = database.query("dates", new String[] { "date" },
				"month=?", new String[]{month+""}, null, null, null);
		try {
			if (query != null) {
				// 逐行读取日期
				while (query.moveToNext()) {
					String date = query.getString(query.getColumnIndex("date"));
					dates.add(date);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (query != null) {
				query.close();
			}
			// 释放SQLiteDatabase占用的资源
			database.close();
		}
		return dates;
	}

}
