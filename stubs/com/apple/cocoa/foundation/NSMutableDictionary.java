package com.apple.cocoa.foundation;

/** Stand-in for the Cocoa-Java bridge (see README): a keyed table that can change. */
public class NSMutableDictionary extends NSDictionary {
    public NSMutableDictionary() {
    }

    public NSMutableDictionary(NSDictionary dictionary) {
        super(dictionary);
    }

    /** A null value leaves the key out, as a dictionary holds no nulls. */
    public void setObjectForKey(Object value, Object key) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
