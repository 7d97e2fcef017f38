package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

/** Stand-in for the Cocoa-Java bridge (see README): a table cell's settings, kept as state. */
public class NSCell extends NSObject {
    public static final int ImageOnly = 1;
    public static final int SmallControlSize = 1;

    boolean editable;
    int controlSize;

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setControlSize(int size) {
        controlSize = size;
    }
}
