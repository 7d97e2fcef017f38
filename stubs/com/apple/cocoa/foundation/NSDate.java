package com.apple.cocoa.foundation;

/** Stand-in for the Cocoa-Java bridge (see README): a moment, in milliseconds since 1970. */
public class NSDate extends NSObject {
    protected final long millis;

    public NSDate() {
        this(System.currentTimeMillis());
    }

    protected NSDate(long millis) {
        this.millis = millis;
    }

    public static NSDate dateWithTimeIntervalSinceNow(double seconds) {
        return new NSDate(System.currentTimeMillis() + (long) (seconds * 1000));
    }

    public long millis() {
        return millis;
    }
}
