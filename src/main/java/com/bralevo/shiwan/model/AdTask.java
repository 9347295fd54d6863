package com.bralevo.shiwan.model;

/**
 * Task description for an app; timeLimit and points are plain ints.
 */
public class AdTask {
    public String title;
    public String description;
    public String packageName;
    public int timeLimit;
    public int points;
    public boolean done;
    public String url;
}
