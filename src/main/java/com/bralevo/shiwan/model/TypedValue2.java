package com.bralevo.shiwan.model;

/**
 * A string value paired with an int type code.
 */
public class TypedValue2 {
    public int type;
    public String value;
}
