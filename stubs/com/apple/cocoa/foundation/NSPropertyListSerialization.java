package com.apple.cocoa.foundation;

import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the Cocoa-Java bridge (see README): reads XML and old-style property lists and
 * writes XML ones, handing the format to dd-plist and converting between its types and these.
 */
public class NSPropertyListSerialization {
    /** The property list in the text, or null when there is none. */
    public static Object propertyListFromString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return fromPlist(PropertyListParser.parse(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public static NSData XMLDataFromPropertyList(Object plist) {
        return new NSData(toPlist(plist).toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
    }

    private static Object fromPlist(com.dd.plist.NSObject object) {
        if (object instanceof com.dd.plist.NSDictionary) {
            NSDictionary result = new NSDictionary();
            for (Map.Entry<String, com.dd.plist.NSObject> entry : ((com.dd.plist.NSDictionary) object).entrySet()) {
                result.map.put(entry.getKey(), fromPlist(entry.getValue()));
            }
            return result;
        }
        if (object instanceof com.dd.plist.NSArray) {
            NSArray result = new NSArray();
            for (com.dd.plist.NSObject item : ((com.dd.plist.NSArray) object).getArray()) {
                result.list.add(fromPlist(item));
            }
            return result;
        }
        if (object instanceof NSString) {
            return ((NSString) object).getContent();
        }
        if (object instanceof NSNumber && ((NSNumber) object).isInteger()) {
            long value = ((NSNumber) object).longValue();
            return value == (int) value ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
        }
        // Dates and data come back as dd-plist's plain Java values, such as byte[] for data, not
        // as this package's NSDate and NSData, which the Cocoa bridge gives.
        return object.toJavaObject();
    }

    private static com.dd.plist.NSObject toPlist(Object object) {
        if (object instanceof NSDictionary) {
            com.dd.plist.NSDictionary result = new com.dd.plist.NSDictionary();
            for (Map.Entry<Object, Object> entry : ((NSDictionary) object).map.entrySet()) {
                result.put(entry.getKey().toString(), toPlist(entry.getValue()));
            }
            return result;
        }
        if (object instanceof NSArray) {
            NSArray array = (NSArray) object;
            com.dd.plist.NSArray result = new com.dd.plist.NSArray(array.count());
            for (int i = 0; i < array.count(); i++) {
                result.setValue(i, toPlist(array.objectAtIndex(i)));
            }
            return result;
        }
        return com.dd.plist.NSObject.fromJavaObject(object);
    }
}
