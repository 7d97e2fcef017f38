package com.apple.cocoa.foundation;

import java.lang.reflect.InvocationTargetException;

/** Stand-in for the Cocoa-Java bridge (see README): names a public method and its parameter types. */
public class NSSelector {
    private final String name;
    private final Class[] parameterTypes;

    public NSSelector(String name, Class[] parameterTypes) {
        this.name = name;
        this.parameterTypes = parameterTypes;
    }

    public String name() {
        return name;
    }

    /** Calls the method on the target; what the method throws comes through unwrapped. */
    public Object invoke(Object target, Object[] args) {
        try {
            return target.getClass().getMethod(name, parameterTypes).invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name + ": " + e, e);
        }
    }
}
