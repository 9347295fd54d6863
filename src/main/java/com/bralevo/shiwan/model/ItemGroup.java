/*
 * A titled group of TaskItem entries; the list starts out empty.
 */
package com.bralevo.shiwan.model;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
    public List<TaskItem> items = new ArrayList<TaskItem>();
    public String title;
}
