package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Cocoa-Java bridge (see README): each persistent domain is the property list
 * ~/Library/Preferences/NAME.plist.
 */
public class NSUserDefaults {
    private static final NSUserDefaults standard = new NSUserDefaults();

    /** Domains set since the start, written out by synchronize. */
    private final Map<String, NSDictionary> domains = new HashMap<>();

    /** The defaults' folder, which the system always has, is made when missing. */
    public static NSUserDefaults standardUserDefaults() {
        file("").getParentFile().mkdirs();
        return standard;
    }

    public synchronized NSDictionary persistentDomainForName(String name) {
        if (domains.containsKey(name)) {
            return domains.get(name);
        }
        NSData data = NSData.dataWithContentsOfMappedFile(file(name));
        return data == null ? null : (NSDictionary) NSPropertyListSerialization.propertyListFromString(new String(data.bytes(0, data.length())));
    }

    public synchronized void setPersistentDomainForName(NSDictionary domain, String name) {
        domains.put(name, new NSDictionary(domain));
    }

    public synchronized boolean synchronize() {
        for (Map.Entry<String, NSDictionary> domain : domains.entrySet()) {
            File file = file(domain.getKey());
            file.getParentFile().mkdirs();
            NSData data = NSPropertyListSerialization.XMLDataFromPropertyList(domain.getValue());
            try {
                Files.write(file.toPath(), data.bytes(0, data.length()));
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    private static File file(String name) {
        return new File(NSPathUtilities.stringByExpandingTildeInPath("~/Library/Preferences/" + name + ".plist"));
    }
}
