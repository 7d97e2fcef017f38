package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Cocoa-Java bridge (see README): tabs, one selected; selecting another tells the delegate. */
public class NSTabView extends NSObject {
    final List<NSTabViewItem> items = new ArrayList<>();
    Object delegate;
    private int selected;

    /**
     * With no tabs this throws here, where Cocoa gives null.
     */
    public NSTabViewItem selectedTabViewItem() {
        return items.get(selected);
    }

    public void selectLastTabViewItem(Object sender) {
        select(items.size() - 1);
    }

    public void selectTabViewItemWithIdentifier(Object identifier) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).identifier().equals(identifier)) {
                select(i);
                return;
            }
        }
        throw new IllegalArgumentException("no tab " + identifier);
    }

    private void select(int index) {
        if (index != selected) {
            selected = index;
            if (delegate != null) {
                // Only did-select reaches the delegate; Cocoa also sends should-select and
                // will-select first.
                new NSSelector("tabViewDidSelectTabViewItem", new Class[] {NSTabView.class, NSTabViewItem.class})
                    .invoke(delegate, new Object[] {this, items.get(index)});
            }
        }
    }
}
