package com.apple.cocoa.foundation;

/** Stand-in for the Cocoa-Java bridge (see README): holds a scripting command's declaration. */
public class NSScriptCommandDescription {
    private final String suiteName;
    private final String commandName;
    private final NSDictionary declaration;

    public NSScriptCommandDescription(String suiteName, String commandName, NSDictionary declaration) {
        this.suiteName = suiteName;
        this.commandName = commandName;
        this.declaration = declaration;
    }
}
