package com.apple.cocoa.foundation;

/** Stand-in for the Cocoa-Java bridge (see README): a leading ~ is the user.home property. */
public class NSPathUtilities {
    public static String stringByExpandingTildeInPath(String path) {
        return path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
    }
}
