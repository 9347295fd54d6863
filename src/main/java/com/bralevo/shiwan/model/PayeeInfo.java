package com.bralevo.shiwan.model;

/**
 * One row of the income rank: name, avatar url and amount, all null by default.
 */
public class PayeeInfo {
    public String name;
    public String avatarUrl;
    public String amount;
}
