package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Stand-in for the Cocoa-Java bridge (see README): bytes, read from a file or made in memory. */
public class NSData extends NSObject {
    private final byte[] bytes;

    public NSData() {
        this(new byte[0]);
    }

    public NSData(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The file's bytes, or null when it can't be read. */
    public static NSData dataWithContentsOfMappedFile(File file) {
        try {
            return new NSData(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    public int length() {
        return bytes.length;
    }

    public byte[] bytes(int from, int length) {
        return Arrays.copyOfRange(bytes, from, from + length);
    }
}
