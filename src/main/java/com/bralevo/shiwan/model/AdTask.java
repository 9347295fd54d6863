package com.bralevo.shiwan.model;

/**
 * Task description for an app; timeLimit and points are plain ints. The sign fields below hold
 * the daily sign-in summary that SignActivity reads from /apiUserSign/showTips.
 */
public class AdTask {
    public String title;
    public String description;
    public String packageName;
    public int timeLimit;
    public int points;
    public boolean done;
    public String url;

    public int day;
    public int totalDay;
    public String today;
    public String tomorrow;
    public String info;
    public boolean signed;
    public String todayCents;
}
