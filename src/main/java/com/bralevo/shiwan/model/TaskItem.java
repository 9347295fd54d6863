package com.bralevo.shiwan.model;

/**
 * One row of the task record list: a task from the server, or an unfinished local task, which
 * also carries the task id and the APK url (downloadUrl) needed to install it.
 */
public class TaskItem {
    public String taskId;
    public String name;
    public String packageName;
    public String detail;
    public String price;
    public String iconUrl;
    public long time;
    public String date;
    public String downloadUrl;
    public boolean unfinished;
}
