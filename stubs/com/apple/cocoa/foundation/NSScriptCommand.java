package com.apple.cocoa.foundation;

/** Stand-in for the Cocoa-Java bridge (see README): a scripting command, run by executeCommand. */
public class NSScriptCommand extends NSObject {
    private NSScriptCommandDescription description;

    public NSScriptCommand() {
    }

    public NSScriptCommand(NSScriptCommandDescription description) {
        this.description = description;
    }

    public Object performDefaultImplementation() {
        return null;
    }

    public Object executeCommand() {
        return performDefaultImplementation();
    }
}
