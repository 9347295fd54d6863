package com.bralevo.shiwan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SignDateDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * With an absolute path, SQLiteOpenHelper opens this file as given instead of one inside the
	 * app's database directory.
	 */
	public static final String DB_NAME = "/sdcard/.signdate.db";

	public static final int DB_VERSION = 1;

	public SignDateDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists dates (id integer primary key autoincrement,date TEXT,month TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

}
