package com.apple.cocoa.application;

/** Stand-in for the Cocoa-Java bridge (see README): a button cell's settings, kept as state. */
public class NSButtonCell extends NSCell {
    public static final int SwitchButton = 3;

    int buttonType;
    String title;
    String alternateTitle;
    boolean bordered = true;
    int imagePosition;

    public void setButtonType(int type) {
        buttonType = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlternateTitle(String title) {
        alternateTitle = title;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setImagePosition(int position) {
        imagePosition = position;
    }
}
