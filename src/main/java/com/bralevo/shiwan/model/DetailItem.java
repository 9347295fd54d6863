package com.bralevo.shiwan.model;

/**
 * 收入详情
 *
 */
public class DetailItem {
    /**
     * price defaults to empty; the other fields start as null.
     */
    public long time;
    public String date;
    public String name;
    public String iconUrl;
    public String price = "";
}
