package com.belrazo.util;

/**
 * App log: android.util.Log with '{}' placeholders filled from the arguments in order.
 * A Throwable left over after the placeholders is logged with its stack trace.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg, Object... args) {
        log(android.util.Log.VERBOSE, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(android.util.Log.DEBUG, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(android.util.Log.INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(android.util.Log.WARN, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(android.util.Log.ERROR, tag, msg, args);
    }

    private static void log(int priority, String tag, String msg, Object... args) {
        Throwable tr = null;
        String text = format(msg, args);
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                && countPlaceholders(msg) < args.length) {
            tr = (Throwable) args[args.length - 1];
        }
        if (tr != null) {
            text = text + '\n' + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, tag == null ? "null" : tag, text);
    }

    private static int countPlaceholders(String msg) {
        int n = 0;
        if (msg != null) {
            for (int i = msg.indexOf("{}"); i >= 0; i = msg.indexOf("{}", i + 2)) {
                n++;
            }
        }
        return n;
    }

    /** Replaces each '{}' in msg with the next argument; placeholders beyond the arguments stay. */
    public static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder(msg.length() + 16 * args.length);
        int start = 0;
        int argIndex = 0;
        int pos;
        while (argIndex < args.length && (pos = msg.indexOf("{}", start)) >= 0) {
            sb.append(msg, start, pos).append(toText(args[argIndex++]));
            start = pos + 2;
        }
        sb.append(msg, start, msg.length());
        return sb.toString();
    }

    private static String toText(Object arg) {
        if (arg instanceof Object[]) {
            return java.util.Arrays.deepToString((Object[]) arg);
        }
        return String.valueOf(arg);
    }
}
