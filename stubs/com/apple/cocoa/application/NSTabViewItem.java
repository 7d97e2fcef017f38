package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

/** Stand-in for the Cocoa-Java bridge (see README): a tab, known by its identifier. */
public class NSTabViewItem extends NSObject {
    private final Object identifier;

    public NSTabViewItem(Object identifier) {
        this.identifier = identifier;
    }

    public Object identifier() {
        return identifier;
    }
}
