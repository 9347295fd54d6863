/*
 * Stores app tasks, sign-in tasks and sets of installed and uninstalled package names in a SQLite
 * database, through static helpers that each open a connection, run one statement or query, and
 * close it again. openDatabase chooses where the data lives. When external storage is mounted it
 * opens ad_task.db under AppConstants.DB_DIR, and it builds the four tables plus three extra
 * ad_task columns whenever the stored version differs from AdTaskDatabaseHelper.DB_VERSION.
 * Otherwise it uses AdTaskDatabaseHelper. Most helpers are static synchronized, so they take turns
 * on the class monitor and the check-then-write upserts cannot interleave. Rows are keyed by
 * package name, and readers map columns by position, so the ad_task column order must not change.
 */
package com.bralevo.shiwan.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.model.TaskItem;
import com.bralevo.shiwan.util.AppConstants;
import com.bralevo.shiwan.util.AppUtil;
import com.bralevo.shiwan.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no state of its own; every call opens and closes its own database handle, so callers never
 * keep a connection between calls.
 */
public class TaskDbUtils {

	/**
	 * Returns an open handle that the caller must close, and every helper here does so in its
	 * finally block.
	 */
	public static SQLiteDatabase openDatabase(Context context) {
		SQLiteDatabase db = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dbFolderFile = new File(AppConstants.DB_DIR);
			// The folder must exist before the database file can be created inside it; mkdirs also
			// creates any missing parent folders.
			if (!dbFolderFile.exists()) {
				new File(AppConstants.DB_DIR).mkdirs();
			}
			// DB_DIR is joined straight to the file name, so it has to end with a path separator.
			db = SQLiteDatabase.openOrCreateDatabase(AppConstants.DB_DIR
					+ "ad_task.db", null);
			// A new file reports version 0, so this block runs on the first open and again
			// whenever DB_VERSION changes; "create table if not exists" means rerunning it leaves
			// existing tables alone.
			if (db.getVersion() != AdTaskDatabaseHelper.DB_VERSION) {
				String sql = "create table if not exists ad_task "
						+ "(userId TEXT," + "name TEXT," + "packagename TEXT,"
						+ "taskTime LONG," + "finishTime LONG,"
						+ "state INTEGER," + "tips TEXT,"
						+ "installTime LONG," + "adType INTEGER,"
						+ "startTime LONG)";
				db.execSQL(sql);
				sql = "create table if not exists sign_task " + "(userId TEXT,"
						+ "name TEXT," + "packagename TEXT,"
						+ "signMaxCount INTEGER," + "signCount INTEGER,"
						+ "signDay INTEGER)";
				db.execSQL(sql);
				sql = "create table if not exists uninstall "
						+ "(packagename TEXT)";
				db.execSQL(sql);
				sql = "create table if not exists install "
						+ "(packagename TEXT)";
				db.execSQL(sql);

				// ALTER TABLE appends columns, so price, icon and url become columns 10, 11 and 12
				// after the ten created above, which the positional reads rely on. If a column
				// already exists, SQLite raises a duplicate-column error; each add is caught on
				// its own so the remaining columns are still added.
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
				// The version is recorded last, so later opens skip this block until DB_VERSION
				// changes.
				db.setVersion(AdTaskDatabaseHelper.DB_VERSION);
			}
		} else {
			// Without mounted storage, the schema and versioning come from the helper instead of
			// the block above.
			AdTaskDatabaseHelper adHelper = new AdTaskDatabaseHelper(context);
			db = adHelper.getWritableDatabase();
		}
		return db;
	}

	/**
	 * Looks up the ad_task row for a package and copies columns 0 to 10 into an AppTask by index:
	 * userId fills taskId, state fills status and adType fills opType, while icon and url are not
	 * read. If several rows share the package, only the first is used. Returns null when no row
	 * matches or the query throws.
	 */
	public static synchronized AppTask queryTask(Context context,
			String packageName) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase(context);
			String sql = "select * from ad_task where packagename = ?";
			String[] params = { packageName };
			cursor = db.rawQuery(sql, params);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				AppTask task = new AppTask();
				task.taskId = cursor.getString(0);
				task.name = cursor.getString(1);
				task.packageName = cursor.getString(2);
				task.taskTime = cursor.getLong(3);
				task.finishTime = cursor.getLong(4);
				task.status = cursor.getInt(5);
				task.tip = cursor.getString(6);
				task.installTime = cursor.getLong(7);
				task.opType = cursor.getInt(8);
				task.startTime = cursor.getLong(9);
				task.price = cursor.getString(10);
				return task;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// The finally block runs even after the return above, so the cursor and the handle are
			// closed before the task reaches the caller; the cursor is closed first because it
			// reads through the handle.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return null;
	}

	/**
	 * 防止重复添加记录
	 */
	public static synchronized void addTask(Context context, AppTask task) {
		// Upserts by package name: the lookup below decides between rewriting every column of the
		// existing row, userId included, and inserting a new one. The class lock stops another
		// helper from inserting the same package between the lookup and the write.
		Logger.debug("TaskDBUtils", "addTask: " + task.name);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase(context);
			String sql = "select * from ad_task where packagename = ?";
			String[] params = { task.packageName };
			cursor = db.rawQuery(sql, params);
			Object[] args;
			if (cursor != null && cursor.getCount() > 0) {
				// If several rows already share the package, this update rewrites all of them with
				// the same values.
				sql = "update ad_task set userId=?,name=?,taskTime=?,finishTime=?,state=?,tips=?,installTime=?,adType=?,startTime=? ,price=? ,icon=? ,url=? where packagename=?";
				args = new Object[] { task.taskId, task.name,
						task.taskTime, task.finishTime,
						task.status, task.tip,
						task.installTime, task.opType,
						task.startTime, task.price, task.icon,
						task.downloadUrl, task.packageName };
				db.execSQL(sql, args);
			} else {
				// The column list and the argument array must match position for position; taskId
				// goes to userId and downloadUrl goes to url.
				sql = "insert into ad_task (userId,name,packagename,taskTime,finishTime,state,tips,installTime,adType,startTime,price,icon,url) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
				args = new Object[] { task.taskId, task.name,
						task.packageName, task.taskTime,
						task.finishTime, task.status,
						task.tip, task.installTime,
						task.opType, task.startTime, task.price,
						task.icon, task.downloadUrl };
				db.execSQL(sql, args);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Changes only the state column. When no row has the package, the update touches nothing and
	 * raises no error.
	 */
	public static synchronized void updateTaskState(Context context,
			String packageName, int state) {
		Logger.debug("TaskDBUtils", "updateTaskState: " + packageName
				+ "_state=" + state);
		SQLiteDatabase db = null;
		try {
			db = openDatabase(context);
			String sql = "update ad_task set state=? where packagename=?";
			Object[] params = { state, packageName };
			db.execSQL(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Stores the time in installTime for the package's rows and leaves every other column as it
	 * was.
	 */
	public static synchronized void updateInstallTime(Context context,
			String packageName, long time) {
		Logger.debug("TaskDBUtils", "updateInstallTime: " + packageName);
		SQLiteDatabase db = null;
		try {
			db = openDatabase(context);
			String sql = "update ad_task set installTime=? where packagename=?";
			Object[] params = { time, packageName };
			db.execSQL(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Writes only finishTime, status and opType from the task, finding the row by packageName;
	 * name, tip, price and the other fields of the object are ignored.
	 */
	public static synchronized void updateTask(Context context, AppTask task) {
		Logger.debug("TaskDBUtils", "updateTask: " + task.name);
		SQLiteDatabase db = null;
		try {
			db = openDatabase(context);
			String sql = "update ad_task set finishTime=?,state=?,adType=? where packagename=?";
			Object[] params = { task.finishTime, task.status,
					task.opType, task.packageName };
			db.execSQL(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Matches on the userId column, which addTask fills from taskId, so this changes every row
	 * carrying that task id, whatever its package.
	 */
	public static synchronized void updateTaskStateById(Context context,
			String taskId, int state) {
		Logger.debug("TaskDBUtils", "updateTaskStateById: " + taskId
				+ "_state=" + state);
		SQLiteDatabase db = null;
		try {
			db = openDatabase(context);
			String sql = "update ad_task set state=? where userId=?";
			Object[] params = { state, taskId };
			db.execSQL(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Returns true when at least one ad_task row names the package; a failed query falls through
	 * to false.
	 */
	public static synchronized boolean hasTask(Context context,
			String packageName) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase(context);
			String sql = "select * from ad_task where packagename = ?";
			String[] params = { packageName };
			cursor = db.rawQuery(sql, params);
			if (cursor != null && cursor.getCount() > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return false;
	}

	/**
	 * Returns every name recorded by addInstall, in the order SQLite yields them. The list is
	 * empty, not null, when the table has no rows or the query fails.
	 */
	public static synchronized ArrayList<String> getInstallList(Context context) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			db = openDatabase(context);
			String sql = "select * from install";
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					list.add(cursor.getString(0));
				}
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * 防止重复添加记录
	 */
	public static synchronized void addSignTask(Context context, AppTask task) {
		// Upserts into sign_task keyed by package name, with the same check-then-write pattern as
		// addTask; lastSignDay is stored in the signDay column.
		Logger.debug("TaskDBUtils", "addSignTask: " + task.name);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase(context);
			String sql = "select * from sign_task where packagename = ?";
			String[] params = { task.packageName };
			cursor = db.rawQuery(sql, params);
			Object[] args;
			if (cursor != null && cursor.getCount() > 0) {
				sql = "update sign_task set userId=?,name=?,signMaxCount=?,signCount=?,signDay=? where packagename=?";
				args = new Object[] { task.taskId, task.name,
						task.signMaxCount, task.signCount,
						task.lastSignDay, task.packageName };
				db.execSQL(sql, args);
			} else {
				sql = "insert into sign_task (userId,name,packagename,signMaxCount,signCount,signDay) values(?,?,?,?,?,?)";
				args = new Object[] { task.taskId, task.name,
						task.packageName, task.signMaxCount,
						task.signCount, task.lastSignDay };
				db.execSQL(sql, args);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Removes only the package's ad_task rows; its sign_task row stays until deleteSignTask is
	 * called.
	 */
	public static synchronized void deleteTask(Context context,
			String packageName) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase(context);
			String sql = "delete from ad_task where packagename=?";
			Object[] params = { packageName };
			db.execSQL(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Reads columns 0 to 5 of sign_task by position into a new AppTask, so only the identifiers
	 * and the sign fields are set. Returns null when the package has no sign row or the query
	 * fails.
	 */
	public static synchronized AppTask querySignTask(Context context,
			String packageName) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase(context);
			String sql = "select * from sign_task where packagename = ?";
			String[] params = { packageName };
			cursor = db.rawQuery(sql, params);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				AppTask task = new AppTask();
				task.taskId = cursor.getString(0);
				task.name = cursor.getString(1);
				task.packageName = cursor.getString(2);
				task.signMaxCount = cursor.getInt(3);
				task.signCount = cursor.getInt(4);
				task.lastSignDay = cursor.getInt(5);
				return task;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return null;
	}

	/**
	 * Returns the task ids of tasks in state 8.
	 */
	public static synchronized ArrayList<String> getPendingTaskIds(
			Context context) {
		// rawQuery binds only strings, so the state is passed as text. Because the state column is
		// declared INTEGER, SQLite converts the bound value to a number when comparing, and '8'
		// matches a stored 8.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			db = openDatabase(context);
			String sql = "select userId from ad_task where state=?";
			String[] params = { "8" };
			cursor = db.rawQuery(sql, params);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					list.add(cursor.getString(0));
				}
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * Unlike addSignTask, this never inserts: a package without a sign_task row is left unchanged.
	 */
	public static synchronized void updateSignTask(Context context, AppTask task) {
		Logger.debug("TaskDBUtils", "updateSignTask: " + task.name);
		SQLiteDatabase db = null;
		try {
			db = openDatabase(context);
			String sql = "update sign_task set userId=?,name=?,signMaxCount=?,signCount=?,signDay=? where packagename=?";
			Object[] params = { task.taskId, task.name,
					task.signMaxCount, task.signCount,
					task.lastSignDay, task.packageName };
			db.execSQL(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Collects packages whose ad_task state is 6, 8 or 9, leaving out those that both have a
	 * sign_task row and are reported installed by AppUtil.isInstalled.
	 */
	public static synchronized ArrayList<String> getCompletablePackages(
			Context context) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			db = openDatabase(context);
			String sql = "select packagename from ad_task where state in(6,8,9)";
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String packageName = cursor.getString(0);
					// querySignTask is synchronized on the same class, and Java monitors are
					// reentrant, so this call does not block; it opens and closes its own handle
					// while this cursor stays open. For example, a state 8 package that has a sign
					// row and is installed is skipped, while the same package uninstalled, or
					// installed with no sign row, is added.
					AppTask task = TaskDbUtils.querySignTask(context, packageName);
					if (task != null && AppUtil.isInstalled(context, packageName)) {
						continue;
					}
					list.add(packageName);
				}
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	public static synchronized void deleteSignTask(Context context,
			String packageName) {
		Logger.debug("TaskDBUtils", "deleteSignTask: " + packageName);
		SQLiteDatabase db = null;
		try {
			db = openDatabase(context);
			String sql = "delete from sign_task where packagename=?";
			Object[] params = { packageName };
			db.execSQL(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Builds a map from package name to AppTask for rows in state 3 or 5, reading the same columns
	 * as queryTask. If a package appears in several rows, the last row read wins. This method is
	 * not synchronized, so it does not take the class lock the other helpers share.
	 */
	public static HashMap<String, AppTask> getActiveTaskMap(Context context) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		HashMap<String, AppTask> map = new HashMap<>();
		try {
			db = openDatabase(context);
			String sql = "select * from ad_task where state in(3,5)";
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					AppTask task = new AppTask();
					task.taskId = cursor.getString(0);
					task.name = cursor.getString(1);
					task.packageName = cursor.getString(2);
					task.taskTime = cursor.getLong(3);
					task.finishTime = cursor.getLong(4);
					task.status = cursor.getInt(5);
					task.tip = cursor.getString(6);
					task.installTime = cursor.getLong(7);
					task.opType = cursor.getInt(8);
					task.startTime = cursor.getLong(9);
					task.price = cursor.getString(10);
					map.put(task.packageName, task);
				}
			}
			return map;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return map;
	}

	/**
	 * Inserts only when the name is absent, so the uninstall table acts as a set and repeated
	 * calls leave a single row.
	 */
	public static synchronized void addUninstall(Context context,
			String packageName) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase(context);
			String sql = "select * from uninstall where packagename = ?";
			String[] params = { packageName };
			cursor = db.rawQuery(sql, params);
			if (cursor == null || cursor.getCount() == 0) {
				sql = "insert into uninstall (packagename) values(?)";
				Object[] args = new Object[] { packageName };
				db.execSQL(sql, args);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Removes the name from the uninstall set; deleting a name that is not there changes nothing.
	 */
	public static synchronized void deleteUninstall(Context context,
			String packageName) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase(context);
			String sql = "delete from uninstall where packagename=?";
			Object[] params = { packageName };
			db.execSQL(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Works like getInstallList: returns an empty list, not null, when there are no rows or the
	 * query fails.
	 */
	public static synchronized ArrayList<String> getUninstallList(
			Context context) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			db = openDatabase(context);
			String sql = "select * from uninstall";
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					list.add(cursor.getString(0));
				}
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

	/**
	 * A set-style insert into the install table, matching addUninstall; getInstallList reads these
	 * names back.
	 */
	public static synchronized void addInstall(Context context,
			String packageName) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase(context);
			String sql = "select * from install where packagename = ?";
			String[] params = { packageName };
			cursor = db.rawQuery(sql, params);
			if (cursor == null || cursor.getCount() == 0) {
				sql = "insert into install (packagename) values(?)";
				Object[] args = new Object[] { packageName };
				db.execSQL(sql, args);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Turns rows in state 3 and 5 into TaskItem entries marked unfinished, reading tips, price,
	 * icon and url from columns 6, 10, 11 and 12.
	 */
	public static List<TaskItem> getActiveTaskItems(Context context) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Stays null unless the query returns rows, so callers get null, not an empty list, when
		// nothing matches or the query fails.
		List<TaskItem> list = null;
		try {
			db = openDatabase(context);
			String sql = "select * from ad_task where state in(3,5)";
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<TaskItem>();
				while (cursor.moveToNext()) {
					TaskItem task = new TaskItem();
					task.taskId = cursor.getString(0);
					task.name = cursor.getString(1);
					task.packageName = cursor.getString(2);
					task.detail = cursor.getString(6);
					task.price = cursor.getString(10);
					task.iconUrl = cursor.getString(11);
					task.downloadUrl = cursor.getString(12);
					task.unfinished = true;
					// Rows without a download url are dropped, so the list can be empty but not
					// null when every active row lacks one.
					if (!TextUtils.isEmpty(task.downloadUrl)) {
						list.add(task);
					}
				}
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;
	}

}
