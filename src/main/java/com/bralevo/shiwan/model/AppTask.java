package com.bralevo.shiwan.model;

/**
 * One trial task, a row of the ad_task table (the sign fields are a row of sign_task). Field and
 * column differ in name for taskId (userId), status (state), tip (tips), opType (adType),
 * downloadUrl (url), lastSignDay (signDay).
 */
public class AppTask {
    /** The op types the task lists handle: 1 and 2 download, 7 quick, 8 group. */
    public static final int[] OP_TYPES = {1, 2, 7, 8};

    public String taskId;
    public String name;
    public String packageName;
    /** Required and elapsed time in ms. */
    public long taskTime;
    public long finishTime;
    /** 1 new, 2 downloading, 3 downloaded, 4 timed out, 5 running, 6 done, 7 quick or group task. */
    public int status;
    public String tip;
    public long installTime;
    public int opType;
    public long startTime;
    public String price;
    public String icon;
    public String downloadUrl;

    public int signMaxCount;
    public int signCount;
    public int lastSignDay;
}
