package com.bralevo.shiwan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class SignDateDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept on external storage: with the absolute path built in the constructor, SQLiteOpenHelper
	 * opens this file there instead of one inside the app's database directory.
	 */
	public static final String DB_NAME = ".signdate.db";

	public static final int DB_VERSION = 1;

	public SignDateDatabaseHelper(Context context) {
		super(context, new File(Environment.getExternalStorageDirectory(), DB_NAME).getPath(), null, DB_VERSION);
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
