package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;

/** Stand-in for the Cocoa-Java bridge (see README): a titled list of menu items. */
public class NSMenu extends NSObject {
    private final String title;
    final NSMutableArray items = new NSMutableArray();

    public NSMenu(String title) {
        this.title = title;
    }

    /**
     * An item already in another menu is added here as well, where Cocoa refuses it.
     */
    public void addItem(NSMenuItem item) {
        items.addObject(item);
    }

    public int numberOfItems() {
        return items.count();
    }

    public NSArray itemArray() {
        return new NSArray(items);
    }

    public void removeItemAtIndex(int index) {
        items.removeObjectAtIndex(index);
    }

    public void setSubmenuForItem(NSMenu menu, NSMenuItem item) {
        item.submenu = menu;
    }
}
