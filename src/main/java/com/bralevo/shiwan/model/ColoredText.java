/*
 * A piece of text with an ARGB display colour, defaulting to empty text in grey 0xff666666.
 */
package com.bralevo.shiwan.model;

import java.io.Serializable;

public class ColoredText implements Serializable {

    public ColoredText() {

    }

    public ColoredText(String text) {
        this.text = text;
    }

    /**
     * The isSelf argument is not read; this constructor sets green 0xff02bf52 whatever value is
     * passed.
     */
    public ColoredText(String text, boolean isSelf) {
        this.text = text;
        this.color = 0xff02bf52;
    }

    public ColoredText(String text, int color) {
        this.text = text;
        this.color = color;
    }

    private String text = "";
    private int color = 0xff666666;

    public String getText(){
        return this.text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setText(String text) {
        this.text = text;
    }

}
