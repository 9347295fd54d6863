package com.bralevo.shiwan.model;

/**
 * Payee account, holder name and bank, all null by default.
 */
public class PayeeInfo {
    public String account;
    public String name;
    public String bank;
}
