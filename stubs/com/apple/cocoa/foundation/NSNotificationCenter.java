package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocoa-Java bridge (see README): a posted notification reaches each observer
 * registered for its name whose object is null or the same.
 */
public class NSNotificationCenter {
    private static final NSNotificationCenter center = new NSNotificationCenter();

    private final List<Object[]> observers = new ArrayList<>();

    public static NSNotificationCenter defaultCenter() {
        return center;
    }

    public synchronized void addObserver(Object observer, NSSelector selector, String name, Object object) {
        observers.add(new Object[] {observer, selector, name, object});
    }

    public void postNotification(String name, Object object) {
        NSNotification notification = new NSNotification(name, object);
        List<Object[]> current;
        synchronized (this) {
            current = new ArrayList<>(observers);
        }
        for (Object[] o : current) {
            if ((o[2] == null || o[2].equals(name)) && (o[3] == null || o[3] == object)) {
                ((NSSelector) o[1]).invoke(o[0], new Object[] {notification});
            }
        }
    }
}
