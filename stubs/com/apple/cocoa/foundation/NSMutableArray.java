package com.apple.cocoa.foundation;

/** Stand-in for the Cocoa-Java bridge (see README): an ordered list that can change. */
public class NSMutableArray extends NSArray {
    public NSMutableArray() {
    }

    public NSMutableArray(NSArray array) {
        super(array);
    }

    public void addObject(Object object) {
        list.add(object);
    }

    public void addObjectsFromArray(NSArray array) {
        list.addAll(array.list);
    }

    public void insertObjectAtIndex(Object object, int index) {
        list.add(index, object);
    }

    public void removeObjectAtIndex(int index) {
        list.remove(index);
    }
}
