package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Stand-in for the Cocoa-Java bridge (see README): an ordered list. */
public class NSArray extends NSObject {
    protected final List<Object> list = new ArrayList<>();

    public NSArray() {
    }

    public NSArray(Object object) {
        // A null object becomes an element here, unlike Cocoa, whose arrays never hold nil.
        list.add(object);
    }

    public NSArray(Object[] objects) {
        list.addAll(Arrays.asList(objects));
    }

    /** A copy; null makes an empty array. */
    public NSArray(NSArray array) {
        if (array != null) {
            list.addAll(array.list);
        }
    }

    public static NSArray componentsSeparatedByString(String string, String separator) {
        return new NSArray(string.split(Pattern.quote(separator), -1));
    }

    public int count() {
        return list.size();
    }

    public Object objectAtIndex(int index) {
        return list.get(index);
    }

    public boolean containsObject(Object object) {
        return list.contains(object);
    }

    public String toString() {
        return list.toString().replace('[', '(').replace(']', ')');
    }
}
