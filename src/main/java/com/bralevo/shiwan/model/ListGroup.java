/*
 * A titled list of TransferRecord entries, which starts out empty.
 */
package com.bralevo.shiwan.model;

import java.util.ArrayList;
import java.util.List;

public class ListGroup {
    public String title;
    public List<TransferRecord> entries = new ArrayList<TransferRecord>();
}
