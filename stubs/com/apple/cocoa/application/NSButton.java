package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

/** Stand-in for the Cocoa-Java bridge (see README): a push button or a switch (checkbox), kept as state. */
public class NSButton extends NSObject {
    boolean isSwitch;
    private int state;
    private boolean enabled = true;

    public int state() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
