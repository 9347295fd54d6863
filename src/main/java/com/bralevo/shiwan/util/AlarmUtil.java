/*
 * Schedules and cancels a per-package wake-up alarm that broadcasts to TaskAlarmReceiver with the
 * package name as an extra. Both methods build the PendingIntent the same way, so cancel matches
 * what create set.
 */
package com.bralevo.shiwan.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bralevo.shiwan.receiver.TaskAlarmReceiver;

/**
 * 闹钟工具
 */
public class AlarmUtil {

    /**
     * After the given minutes TaskAlarmReceiver marks the package's task as timed out.
     */
    public static void createAlarm(Context context, String packageName, int minutes) {
        Logger.info("createAlarm", "packageName: " + packageName);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The long literal keeps the product from overflowing int; 30 minutes gives 1,800,000 ms
        // from now. A later call for the same package replaces this alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60000L,
                timeoutIntent(context, packageName));
    }

    public static void cancelAlarm(Context context, String packageName) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(timeoutIntent(context, packageName));
    }

    /**
     * One alarm per package: the request code comes from the package name.
     */
    private static PendingIntent timeoutIntent(Context context, String packageName) {
        Intent intent = new Intent(context, TaskAlarmReceiver.class);
        intent.putExtra("packageName", packageName);
        return PendingIntent.getBroadcast(context, packageName.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
