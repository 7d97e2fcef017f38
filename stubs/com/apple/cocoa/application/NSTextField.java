package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the Cocoa-Java bridge (see README): a text field, kept as its text. */
public class NSTextField extends NSObject {
    private static final Pattern LEADING_NUMBER = Pattern.compile("\\s*([-+]?\\d+)");

    private String text = "";

    public String stringValue() {
        return text;
    }

    public void setStringValue(String text) {
        this.text = text;
    }

    public void setObjectValue(Object value) {
        text = value == null ? "" : value.toString();
    }

    /** The leading whole number of the text, 0 when there is none. */
    public int intValue() {
        Matcher m = LEADING_NUMBER.matcher(text);
        try {
            return m.lookingAt() ? Integer.parseInt(m.group(1)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
