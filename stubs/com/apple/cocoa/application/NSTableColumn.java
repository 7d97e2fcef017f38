package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

/** Stand-in for the Cocoa-Java bridge (see README): a table column, known by its identifier. */
public class NSTableColumn extends NSObject {
    Object identifier;
    boolean editable = true;
    NSCell dataCell;

    public Object identifier() {
        return identifier;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setDataCell(NSCell cell) {
        dataCell = cell;
    }
}
