package com.apple.cocoa.application;

import java.net.URL;

/** Stand-in for the Cocoa-Java bridge (see README): instead of a browser, prints `open URL` on standard output. */
public class NSWorkspace {
    private static final NSWorkspace shared = new NSWorkspace();

    public static NSWorkspace sharedWorkspace() {
        return shared;
    }

    public boolean openURL(URL url) {
        if (url == null) {
            return false;
        }
        System.out.println("open " + url);
        return true;
    }
}
