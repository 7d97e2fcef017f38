package com.apple.cocoa.foundation;

/**
 * Stand-in for the Cocoa-Java bridge (see README): once added to a run loop, calls the selector on
 * its target with itself as the argument when due, again every interval while it repeats.
 */
public class NSTimer extends NSObject {
    private final long intervalMillis;
    private final Object target;
    private final NSSelector selector;
    private final boolean repeats;
    private volatile boolean valid = true;
    volatile long fireTime;

    public NSTimer(double seconds, Object target, NSSelector selector, Object userInfo, boolean repeats) {
        this.intervalMillis = (long) (seconds * 1000);
        this.target = target;
        this.selector = selector;
        this.repeats = repeats;
    }

    public void invalidate() {
        valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    void schedule() {
        fireTime = System.currentTimeMillis() + intervalMillis;
    }

    void fire() {
        if (repeats) {
            schedule();
        } else {
            valid = false;
        }
        try {
            selector.invoke(target, new Object[] {this});
        } catch (RuntimeException e) {
            System.out.println("exception in timer " + selector.name() + ": " + e);
        }
    }
}
