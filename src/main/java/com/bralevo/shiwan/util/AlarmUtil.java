package com.bralevo.shiwan.util;

import android.content.Context;

/**
 * 闹钟工具
 */
public class AlarmUtil {

    public static void createAlarm(Context context, String date, int requestCode) {
        Logger.info("createAlarm", "packageName: " + date);
    }

    public static void cancelAlarm(Context context, String packageName) {
    }

}
