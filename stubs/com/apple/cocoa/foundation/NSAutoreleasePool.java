package com.apple.cocoa.foundation;

/** Stand-in for the Cocoa-Java bridge (see README): Java has nothing to release, so the pool is empty. */
public class NSAutoreleasePool {
    public static int push() {
        return 0;
    }

    public static void pop(int pool) {
    }
}
