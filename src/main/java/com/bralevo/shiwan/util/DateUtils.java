package com.bralevo.shiwan.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化工具，时间参数均为毫秒
 */
public class DateUtils {

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**
     * 日期键，如 2026-11-05（签到日期也用它）
     */
    public static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    }

    /**
     * 今天的日期数，如 20261105（签到任务的 lastSignDay，年月日都比较）
     */
    public static int today() {
        return Integer.parseInt(format("yyyyMMdd", System.currentTimeMillis()));
    }

    /**
     * 如 2026-11-05 08:30:00
     */
    public static String formatFullDateTime(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    /**
     * 如 11-05
     */
    public static String formatMonthDay(long time) {
        return format("MM-dd", time);
    }

    /**
     * 如 11-05 08:30
     */
    public static String formatMonthDayTime(long time) {
        return format("MM-dd HH:mm", time);
    }

    /**
     * 按月分组的键，如 2026-11
     */
    public static String formatYearMonth(long time) {
        return format("yyyy-MM", time);
    }

    /**
     * 当月为“本月”，其它月份如“2026年11月”
     */
    public static String formatRelativeMonth(long time) {
        Calendar now = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == date.get(Calendar.MONTH)) {
            return "本月";
        }
        return format("yyyy年M月", time);
    }
}
