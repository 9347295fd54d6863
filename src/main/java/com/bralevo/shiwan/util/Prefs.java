/*
 * Wraps one private SharedPreferences file for typed reads and writes. Each getter falls back to a
 * fixed default, except getInt, which takes the caller's default. Each setter opens its own editor
 * and calls apply(), which updates the in-memory map at once and writes to disk in the background,
 * so a read right after a write sees the new value but a disk failure is never reported. String
 * lists are stored as one JSON array string, so getStringList only understands what putStringList
 * wrote under that key.
 */
package com.bralevo.shiwan.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * SharedPreferences 工具，所有值存在同一个文件里
 */
public class Prefs {

    private static final String PREFS_NAME = "shiwan_prefs";

    /**
     * The file is looked up by name on every call. MODE_PRIVATE limits access to this app's user
     * id.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 未保存时返回 ""
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * 未保存时返回 false
     */
    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * 未保存时返回 0
     */
    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * 读取字符串列表（以 JSON 数组保存），未保存时返回空列表
     */
    public static List<String> getStringList(Context context, String key) {
        List<String> list = new ArrayList<String>();
        // The null default tells "never saved" apart from a saved value, so only a saved value is
        // parsed.
        String json = prefs(context).getString(key, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    // optString returns a non-string element as its text, so the number 3 comes
                    // back as "3".
                    list.add(array.optString(i));
                }
            } catch (JSONException e) {
                // Only the JSONArray constructor can throw here, so a malformed value always
                // yields an empty list.
                e.printStackTrace();
            }
        }
        return list;
    }

    public static void putStringList(Context context, String key, List<String> list) {
        JSONArray array = new JSONArray();
        // A null list is saved as "[]" and reads back as an empty list, so after a round trip null
        // and empty look the same.
        if (list != null) {
            for (String item : list) {
                array.put(item);
            }
        }
        prefs(context).edit().putString(key, array.toString()).apply();
    }
}
