package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;

/**
 * Stand-in for the Cocoa-Java bridge (see README): the main bundle's resources are the files on
 * the class path (src/main/resources, built into target/classes). There is no strings table.
 */
public class NSBundle {
    private static final NSBundle main = new NSBundle();

    public static NSBundle mainBundle() {
        return main;
    }

    /** The file path of name.type on the class path, or null when there is none. */
    public String pathForResource(String name, String type) {
        URL url = NSBundle.class.getClassLoader().getResource(name + "." + type);
        return url == null ? null : path(url);
    }

    /** The paths of the files NAME.type at the top of each class path folder. */
    public NSArray pathsForResourcesOfType(String type, String directory) {
        NSMutableArray paths = new NSMutableArray();
        try {
            for (URL root : Collections.list(NSBundle.class.getClassLoader().getResources(""))) {
                File[] files = new File(path(root)).listFiles((folder, name) -> name.endsWith("." + type));
                for (int i = 0; files != null && i < files.length; i++) {
                    paths.addObject(files[i].getPath());
                }
            }
        } catch (IOException e) {
            // no class path folders to read
        }
        return paths;
    }

    public String localizedStringForKey(String key, String value, String table) {
        return key;
    }

    private static String path(URL url) {
        try {
            return new File(url.toURI()).getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }
}
