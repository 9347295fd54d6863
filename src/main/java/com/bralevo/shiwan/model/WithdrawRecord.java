/*
 * One serializable withdrawal record of who, when, state and an income string that defaults to
 * empty.
 */
package com.bralevo.shiwan.model;

import java.io.Serializable;

/**
 * 提现记录
 *
 */
public class WithdrawRecord implements Serializable {
    public String name;
    public String avatar;
    public String date;
    public String info;
    public String income = "";
    public int state;
    public long time;
}
