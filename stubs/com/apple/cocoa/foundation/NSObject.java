package com.apple.cocoa.foundation;

/**
 * Stand-in for the Cocoa-Java bridge (see README): the root class, whose clone is public and
 * declares CloneNotSupportedException as the program expects.
 */
public class NSObject implements Cloneable {
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
