/*
 * A serializable money movement record: type tells recharge, transfer or withdrawal apart, and
 * money defaults to an empty string.
 */
package com.bralevo.shiwan.model;

import java.io.Serializable;

public class TransferRecord implements Serializable {
    public int type; // 0 = 充值，1 = 道具转账，转帐，2 = 提现
    public long time;
    public String name;
    public String date;
    public String money = "";
    public String stateStr;
    public int state;
}
