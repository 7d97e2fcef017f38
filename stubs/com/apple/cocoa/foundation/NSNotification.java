package com.apple.cocoa.foundation;

/** Stand-in for the Cocoa-Java bridge (see README): a named notice about an object. */
public class NSNotification extends NSObject {
    private final String name;
    private final Object object;

    public NSNotification(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    public String name() {
        return name;
    }

    public Object object() {
        return object;
    }
}
