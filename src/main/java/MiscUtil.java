import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSPathUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * static functions for dealing with converting bits and pieces between
 * their NSObject versions and their Value versions
 */
public abstract class MiscUtil {

    /** returns a new Hashtable with the contents of payload */
    public static Hashtable hashtableForDictionary(NSDictionary payload) {
        // A null payload gives an empty table rather than null, so callers can iterate the result
        // without a null check.
        Hashtable newHash = new Hashtable();

        if (payload == null) {
            return newHash;
        }

        for (Enumeration e = payload.keyEnumerator(); e.hasMoreElements(); ) {
            // Every key is cast to String, so a dictionary holding any other key type throws
            // ClassCastException here.
            String currentKey = (String) e.nextElement();
            Object objectForKey = payload.objectForKey(currentKey);

            newHash.put(currentKey, objectForKey);
        }

        return newHash;
    }

    /** returns a new NSMutableDictionary with the contents of payload */
    public static NSMutableDictionary dictionaryFromHashtable(Map payload) {
        NSMutableDictionary newDict = new NSMutableDictionary();

        if (payload == null) {
            return newDict;
        }

        for (Iterator i = payload.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();

            // Keys are stored by their toString() form, so two keys with the same string form end
            // up as one entry, and the later one iterated wins.
            newDict.setObjectForKey(payload.get(key), key.toString());
        }

        return newDict;
    }

    public static NSMutableArray arrayFromVector(Vector payload) {
        NSMutableArray newArray = new NSMutableArray();
        if (payload == null) {
            return newArray;
        }

        for (Iterator i = payload.iterator(); i.hasNext(); ) {
            newArray.addObject(i.next());
        }

        return newArray;
    }

    /**
     * Returns silently for a null or empty path; any failure to open or write is only printed to
     * standard output and never thrown.
     */
    public static void writeToFile(String outStr, String path) {
        if (path == null || path.length() == 0) {
            return;
        }

        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(path);

            if ((outStr != null) && (outStr.length() != 0)) {
                // getBytes() encodes with the platform default charset.
                fs.write(outStr.getBytes());
            }
            else {
                fs.write(new byte[0]);
            }
        } catch (Exception e) {
            System.out.println("### writeToFile: unable to open file " + path);
        } finally {
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (Exception e) {
                System.out.println("### writeToFile: unable to close file " + path);
            }
        }
    }

    /**
     * tests to see if the specified directory exists, if not
     * it creates it.
     * @return returns true if the directory exists, false otherwise
     * if false is returned, the caller should not attempt to read/write
     * to/from that directory.
     */
    public static boolean ensurePathExists(final String uncheckedPath) {
        try {
            // Expands a leading "~" to the user's home directory before the File check, so paths
            // like "~/Library/x" resolve.
            String path = NSPathUtilities.stringByExpandingTildeInPath(uncheckedPath);

            File dirObj = new File(path);
            // already exists?
            if (dirObj.exists()) {
                return true;
            }
            else {
                // no, so create it
                return dirObj.mkdirs();
            }
        } catch (Exception e) {
            System.out.println("Exception creating directory: " + e.getMessage());
            return false;
        }
    }

    /** utility method to determine if the specified NSArray has any elements in it */
    public static boolean arrayHasContents(NSArray a) {
        // True only for a non-null array with at least one element.
        if (a != null && a.count() > 0) {
            return true;
        }
        else {
            return false;
        }
    }
}
