/*
 * Stand-in for the vendor JDK's trace class com.ibm.misc.Debug: the members the provider calls.
 * getInstance returns null (tracing off) for a null or empty component name or when the system
 * property "com.ibm.misc.Debug" is unset; otherwise the trace lines go to System.err.
 */
package com.ibm.misc;

import java.util.Arrays;

public final class Debug {
    public static final long TYPE_PUBLIC = 0x2000L;
    public static final long TYPE_FINE = 0x4000L;
    public static final long TYPE_FINER = 0x8000L;
    public static final long TYPE_FINEST = 0x10000L;

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    public static Debug getInstance(String component) {
        if (component == null || component.isEmpty() || System.getProperty("com.ibm.misc.Debug") == null) {
            return null;
        }
        return new Debug(component);
    }

    public void entry(long level, String className, String method, Object... args) {
        print(level, className, method, "entry " + Arrays.deepToString(args));
    }

    public void exit(long level, String className, String method) {
        print(level, className, method, "exit");
    }

    public void exit(long level, String className, String method, Object result) {
        print(level, className, method, "exit " + result);
    }

    public void text(long level, String className, String method, String text) {
        print(level, className, method, text);
    }

    public void exception(long level, String className, String method, Throwable t) {
        print(level, className, method, "exception " + t);
    }

    private void print(long level, String className, String method, String text) {
        System.err.println("[" + component + " " + Long.toHexString(level) + "] " + className + "." + method + ": " + text);
    }
}
