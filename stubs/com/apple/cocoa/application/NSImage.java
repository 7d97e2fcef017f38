package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import java.io.File;
import java.net.URL;

/** Stand-in for the Cocoa-Java bridge (see README): an image known by its file or address, not decoded. */
public class NSImage extends NSObject {
    private final String name;

    public NSImage(String path, boolean byReference) {
        name = path == null ? null : new File(path).getName();
    }

    public NSImage(URL url) {
        name = url.toString();
    }

    /** The file name, or the address. */
    public String name() {
        return name;
    }
}
