package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

/** Stand-in for the Cocoa-Java bridge (see README): a panel with the title from its nib. */
public class NSPanel extends NSObject {
    String title;

    public void makeKeyAndOrderFront(Object sender) {
        System.out.println("front: " + title);
    }
}
