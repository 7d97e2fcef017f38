package com.apple.cocoa.foundation;

/** Stand-in for the Cocoa-Java bridge (see README): turns values into text. */
public abstract class NSFormatter extends NSObject {
    public abstract String stringForObjectValue(Object value) throws FormattingException;

    public static class FormattingException extends Exception {
        public FormattingException(String message) {
            super(message);
        }
    }
}
