/*
 * Holds one withdrawal amount choice and whether it is the currently selected one.
 */
package com.bralevo.shiwan.model;

/**
 * 提现金额
 *
 */
public class AmountItem {
    private int amount;
    private boolean selected;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
