package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRange;

/** Stand-in for the Cocoa-Java bridge (see README): keeps its text, shown by the typed `show` command. */
public class NSTextView extends NSObject {
    private String string = "";

    public String string() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public void scrollRangeToVisible(NSRange range) {
    }

    public void didChangeText() {
    }
}
