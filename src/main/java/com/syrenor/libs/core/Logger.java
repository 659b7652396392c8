package com.syrenor.libs.core;

import android.util.Log;

/**
 * Debug log of the libraries, written through android.util.Log while enabled. The tag is the
 * caller: an object (its class name is used), a Class, or null.
 */
public final class Logger {

    private static final String DEFAULT_TAG = "SyrenorLibs";
    private static volatile boolean enabled;

    private Logger() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(Object tag, String format, Object... args) {
        if (enabled) {
            Log.d(tagOf(tag), format(format, args));
        }
    }

    /** A Throwable passed as the last argument is logged with its stack trace. */
    public static void warn(Object tag, String format, Object... args) {
        if (enabled) {
            Throwable throwable = args.length > 0 && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            Log.w(tagOf(tag), format(format, args), throwable);
        }
    }

    public static void warn(Object tag, Throwable throwable) {
        if (enabled) {
            Log.w(tagOf(tag), throwable);
        }
    }

    private static String format(String format, Object... args) {
        // Only format when there are arguments: messages may hold '%' (URLs, for one).
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }

    private static String tagOf(Object tag) {
        if (tag == null) return DEFAULT_TAG;
        Class<?> type = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        String name = type.getSimpleName();
        return name.isEmpty() ? type.getName() : name;
    }
}
