/*
 * A titled group of DetailItem rows; the list starts out empty.
 */
package com.bralevo.shiwan.model;

import java.util.ArrayList;
import java.util.List;

public class DetailGroup {
    public List<DetailItem> details = new ArrayList<DetailItem>();
    public String title;
}
