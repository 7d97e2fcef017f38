package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Cocoa-Java bridge (see README): a drag's pasteboard, holding data by type. */
public class NSPasteboard extends NSObject {
    private final Map<String, Object> contents = new LinkedHashMap<>();

    public void declareTypes(NSArray types, Object owner) {
        contents.clear();
        for (int i = 0; i < types.count(); i++) {
            contents.put((String) types.objectAtIndex(i), null);
        }
    }

    public NSArray types() {
        return new NSArray(contents.keySet().toArray());
    }

    /** The first of the given types that the pasteboard holds, or null. */
    public String availableTypeFromArray(NSArray types) {
        for (int i = 0; i < types.count(); i++) {
            if (contents.containsKey(types.objectAtIndex(i))) {
                return (String) types.objectAtIndex(i);
            }
        }
        return null;
    }

    public void setDataForType(NSData data, String type) {
        contents.put(type, data);
    }

    public void setStringForType(String string, String type) {
        contents.put(type, string);
    }

    public String stringForType(String type) {
        return (String) contents.get(type);
    }
}
