/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.common;

import java.util.Iterator;
import java.util.List;

/**
 * Hands out the values of one row image, one field after the other.
 */
public class FieldEntryHolder {
    private final Iterator<Object> values;

    public FieldEntryHolder(final List<Object> values) {
        this.values = values.iterator();
    }

    public boolean hasNext() {
        return values.hasNext();
    }

    public Object take() {
        return values.next();
    }
}
