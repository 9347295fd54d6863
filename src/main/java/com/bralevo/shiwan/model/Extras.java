/*
 * Carries a single info string, which is empty by default.
 */
package com.bralevo.shiwan.model;

public class Extras {
    public String info = "";
}
