/*
 * A name and value pair of strings, both null by default.
 */
package com.bralevo.shiwan.model;

public class NamePair {
    public String name;
    public String value;
}
