package com.bralevo.shiwan.model;

/**
 * A string value paired with its background drawable resource id.
 */
public class TypedValue2 {
    public int backgroundRes;
    public String value;
}
