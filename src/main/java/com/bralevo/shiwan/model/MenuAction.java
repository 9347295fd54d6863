/*
 * A menu entry with id, title, subtitle, url and an Intent to start.
 */
package com.bralevo.shiwan.model;

import android.content.Intent;

public class MenuAction {
    public int id;
    public String title;
    public String subtitle;
    public String url;

    public Intent intent;
}
