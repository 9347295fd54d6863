/*
 * A titled group of WithdrawRecord entries; the list starts out empty.
 */
package com.bralevo.shiwan.model;

import java.util.ArrayList;
import java.util.List;

public class RecordGroup {
    public List<WithdrawRecord> records = new ArrayList<WithdrawRecord>();
    public String title;
}
