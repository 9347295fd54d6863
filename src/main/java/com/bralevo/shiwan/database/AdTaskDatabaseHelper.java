/*
 * Builds the ad_task.db schema: tables for ad tasks and sign tasks, two single-column tables of
 * package names, and three extra ad_task columns added with ALTER. onUpgrade just reruns onCreate,
 * so every statement here must stay harmless when run against an existing database.
 */
package com.bralevo.shiwan.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdTaskDatabaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "ad_task.db";

	public static final int DB_VERSION = 4;

	public AdTaskDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists ad_task (userId TEXT,name TEXT,packagename TEXT,taskTime LONG,finishTime LONG,state INTEGER,tips TEXT,installTime LONG,adType INTEGER,startTime LONG)");
		db.execSQL("create table if not exists sign_task (userId TEXT,name TEXT,packagename TEXT,signMaxCount INTEGER,signCount INTEGER,signDay INTEGER)");
		db.execSQL("create table if not exists uninstall (packagename TEXT)");
		db.execSQL("create table if not exists install (packagename TEXT)");
		// Each ALTER has its own try: on an upgraded database the column may already exist, the
		// statement throws, and the catch lets the later ALTERs still run.
		try {
			db.execSQL("ALTER TABLE ad_task ADD COLUMN price TEXT");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			db.execSQL("ALTER TABLE ad_task ADD COLUMN icon TEXT");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			db.execSQL("ALTER TABLE ad_task ADD COLUMN url TEXT");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Because the creates use "if not exists", an upgrade keeps existing rows and tables and
		// only adds what is missing; it never drops data or changes column types.
		onCreate(db);
	}

}
