package com.apple.cocoa.application;

/** Stand-in for the Cocoa-Java bridge (see README): what a drop carries. */
public interface NSDraggingInfo {
    NSPasteboard draggingPasteboard();
}
