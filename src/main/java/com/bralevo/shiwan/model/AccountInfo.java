package com.bralevo.shiwan.model;

/**
 * Withdrawal account holder name, account number and type code.
 */
public class AccountInfo {
    public String name;
    public String number;
    public int type;
}
