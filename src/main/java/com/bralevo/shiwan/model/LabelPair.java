/*
 * A label and value pair of strings, both empty rather than null by default.
 */
package com.bralevo.shiwan.model;

public class LabelPair {
    public String label = "";
    public String value = "";
}
