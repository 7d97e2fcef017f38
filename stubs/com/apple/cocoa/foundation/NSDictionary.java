package com.apple.cocoa.foundation;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Cocoa-Java bridge (see README): a keyed table. */
public class NSDictionary extends NSObject {
    protected final Map<Object, Object> map = new LinkedHashMap<>();

    public NSDictionary() {
    }

    /** A copy; null (a missing user-defaults domain) makes an empty dictionary. */
    public NSDictionary(NSDictionary dictionary) {
        if (dictionary != null) {
            map.putAll(dictionary.map);
        }
    }

    public Object objectForKey(Object key) {
        return map.get(key);
    }

    public NSEnumerator keyEnumerator() {
        return new NSEnumerator(map.keySet());
    }

    public String toString() {
        return map.toString();
    }
}
