package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/** Stand-in for the Cocoa-Java bridge (see README): an Enumeration over a snapshot of items. */
public class NSEnumerator implements Enumeration<Object> {
    private final Iterator<Object> items;

    public NSEnumerator(Collection<?> items) {
        this.items = new ArrayList<Object>(items).iterator();
    }

    public boolean hasMoreElements() {
        return items.hasNext();
    }

    public Object nextElement() {
        return items.next();
    }
}
