/*
 * Stand-in for the Bmob cloud SDK (not served by any registry): Bmob.initialize and the table
 * store behind BmobObject.save and BmobQuery.findObjects. Tables live in this process's memory,
 * one per model class (named by its simple name); a row is a copy of the object saved. As from a
 * network SDK, listeners are called on the main thread.
 */
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

public class Bmob {

	public static final int ERROR_NOT_INITIALIZED = 9001;
	public static final int ERROR_UNKNOWN_TABLE = 9002;
	public static final int ERROR_UNKNOWN_COLUMN = 9003;

	private static final Map<String, List<BmobObject>> tables = new HashMap<>();
	private static volatile String applicationId;

	public static void initialize(Context context, String appId, String channel) {
		applicationId = appId;
	}

	static void insert(BmobObject object, final SaveListener<String> listener) {
		BmobException error = null;
		String objectId = null;
		if (applicationId == null) {
			error = new BmobException(ERROR_NOT_INITIALIZED, "Bmob.initialize was not called");
		} else {
			// The object id is made here in the process; the real SDK gets it from the Bmob
			// server.
			objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
			object.objectId = objectId;
			String table = object.getClass().getSimpleName();
			synchronized (tables) {
				if (!tables.containsKey(table)) {
					tables.put(table, new ArrayList<BmobObject>());
				}
				tables.get(table).add(copy(object));
			}
		}
		final String result = objectId;
		final BmobException e = error;
		post(new Runnable() {
			@Override
			public void run() {
				listener.done(result, e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T> void find(Class<?> tableClass, Map<String, Object> equalTo, final FindListener<T> listener) {
		final List<T> found = new ArrayList<>();
		BmobException error = null;
		if (applicationId == null) {
			error = new BmobException(ERROR_NOT_INITIALIZED, "Bmob.initialize was not called");
		} else if (tableClass == null || !BmobObject.class.isAssignableFrom(tableClass)) {
			error = new BmobException(ERROR_UNKNOWN_TABLE, "unknown table " + tableClass);
		} else {
			// Only exact equality on fields is matched, in memory; the real BmobQuery runs on the
			// Bmob server and supports other conditions.
			Map<Field, Object> where = new HashMap<>();
			for (Map.Entry<String, Object> entry : equalTo.entrySet()) {
				Field field = column(tableClass, entry.getKey());
				if (field == null) {
					error = new BmobException(ERROR_UNKNOWN_COLUMN, "no column '" + entry.getKey()
							+ "' in table " + tableClass.getSimpleName());
					break;
				}
				where.put(field, entry.getValue());
			}
			if (error == null) {
				synchronized (tables) {
					List<BmobObject> rows = tables.get(tableClass.getSimpleName());
					for (BmobObject row : rows == null ? new ArrayList<BmobObject>() : rows) {
						if (tableClass.isInstance(row) && matches(row, where)) {
							found.add((T) copy(row));
						}
					}
				}
			}
		}
		final BmobException e = error;
		post(new Runnable() {
			@Override
			public void run() {
				listener.done(e == null ? found : null, e);
			}
		});
	}

	private static Field column(Class<?> type, String name) {
		for (Class<?> k = type; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Field field : k.getDeclaredFields()) {
				if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					return field;
				}
			}
		}
		return null;
	}

	private static boolean matches(BmobObject row, Map<Field, Object> where) {
		try {
			for (Map.Entry<Field, Object> entry : where.entrySet()) {
				if (!Objects.equals(entry.getKey().get(row), entry.getValue())) {
					return false;
				}
			}
			return true;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T copy(T source) {
		try {
			Constructor<?> constructor = source.getClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			T copy = (T) constructor.newInstance();
			for (Class<?> k = source.getClass(); k != Object.class; k = k.getSuperclass()) {
				for (Field field : k.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(copy, field.get(source));
					}
				}
			}
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot copy " + source.getClass(), e);
		}
	}

	private static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
