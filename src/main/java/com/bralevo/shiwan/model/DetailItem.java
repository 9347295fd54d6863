package com.bralevo.shiwan.model;

/**
 * 收入详情
 *
 */
public class DetailItem {
    /**
     * remark defaults to empty; the other fields start as null.
     */
    public long time;
    public String label;
    public String value;
    public String extra;
    public String remark = "";
}
