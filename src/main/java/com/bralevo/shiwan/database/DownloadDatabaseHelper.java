/*
 * Opens download.db, holding one download table that maps a text userId to an integer progress; an
 * upgrade reruns the "if not exists" create, so existing rows survive.
 */
package com.bralevo.shiwan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDatabaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "download.db";

	public static final int DB_VERSION = 1;

	public DownloadDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists download (userId TEXT,progress INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

}
