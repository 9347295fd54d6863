package com.bralevo.shiwan.util;

import android.util.Log;

/**
 * 日志工具，只在调试时输出
 */
public class Logger {

    /**
     * 调试开关：发布版本为 false（KoalaApplication 据此校验签名）
     */
    public static boolean DEBUG = false;

    public static void info(String tag, String msg) {
        if (DEBUG) {
            Log.i(String.valueOf(tag), String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (DEBUG) {
            Log.d(String.valueOf(tag), String.valueOf(msg));
        }
    }
}
