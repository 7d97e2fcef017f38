package com.apple.cocoa.foundation;

/** Stand-in for the Cocoa-Java bridge (see README): a span of text. */
public class NSRange {
    private final int location;
    private final int length;

    public NSRange(int location, int length) {
        this.location = location;
        this.length = length;
    }
}
