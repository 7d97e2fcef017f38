package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Cocoa-Java bridge (see README): one run loop a thread; while it runs, it fires
 * its due timers and carries out the tasks handed to it, on its own thread.
 */
public class NSRunLoop {
    private static final ThreadLocal<NSRunLoop> loops = ThreadLocal.withInitial(NSRunLoop::new);

    private final List<NSTimer> timers = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public static NSRunLoop currentRunLoop() {
        return loops.get();
    }

    public synchronized void addTimerForMode(NSTimer timer, String mode) {
        timer.schedule();
        timers.add(timer);
    }

    /** Hands a task to this run loop, which carries it out the next time it runs. */
    public void performTask(Runnable task) {
        tasks.add(task);
    }

    public void runUntilDate(NSDate limit) {
        long now;
        while ((now = System.currentTimeMillis()) < limit.millis()) {
            long wake = limit.millis();
            List<NSTimer> current;
            synchronized (this) {
                timers.removeIf(timer -> !timer.isValid());
                current = new ArrayList<>(timers);
            }
            for (NSTimer timer : current) {
                if (timer.isValid() && timer.fireTime <= now) {
                    timer.fire();
                }
                wake = Math.min(wake, timer.fireTime);
            }
            try {
                Runnable task = tasks.poll(Math.max(0, wake - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (task != null) {
                    task.run();
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
