/*
 * One numbered step of a task with title and content; status 1 means pending and 2 means done.
 */
package com.bralevo.shiwan.model;

public class TaskStep {
    public static int STATUS_PENDING = 1;
    public static int STATUS_DONE = 2;
    public int order;
    public String title;
    public String content;
}
