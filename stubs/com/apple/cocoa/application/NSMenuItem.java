package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

/** Stand-in for the Cocoa-Java bridge (see README): a menu item's state, shown by the typed `dock` command. */
public class NSMenuItem extends NSObject {
    String title;
    NSSelector action;
    Object target;
    boolean enabled = true;
    boolean separator;
    int state;
    NSImage image;
    Object representedObject;
    NSMenu submenu;

    public NSMenuItem() {
    }

    /**
     * The key equivalent is ignored here, while Cocoa keeps it as the item's shortcut.
     */
    public NSMenuItem(String title, NSSelector action, String keyEquivalent) {
        this.title = title;
        this.action = action;
    }

    public static NSMenuItem protocolSeparatorItem() {
        NSMenuItem item = new NSMenuItem();
        item.separator = true;
        item.enabled = false;
        return item;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setImage(NSImage image) {
        this.image = image;
    }

    public void setRepresentedObject(Object object) {
        representedObject = object;
    }
}
