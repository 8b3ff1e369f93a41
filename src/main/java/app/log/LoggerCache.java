/*
 * Creates loggers from names and shares one instance per derived tag. toLoggerTag turns a full
 * name into a tag of at most 23 characters. It first abbreviates package segments and, if the
 * result is still too long, falls back to shortenName. createLogger caches one TagLogger per tag
 * in a concurrent map.
 */
package app.log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Logger factory which caches logger instances by name.
 */
public class LoggerCache implements LoggerFactory {

    private final ConcurrentMap<String, Logger2> loggers = new ConcurrentHashMap<String, Logger2>();

    /**
     * Keeps the last segment if it has at most 23 characters. Otherwise, or when there is no dot,
     * returns "*" plus the last 22 characters, 23 characters in all.
     */
    private static String shortenName(String loggerName) {
        int length = loggerName.length();
        int lastDotIndex = loggerName.lastIndexOf('.');
        if(lastDotIndex != -1) {
            int suffixLength = length - (lastDotIndex + 1);
            if(suffixLength <= 23) {
                return loggerName.substring(lastDotIndex + 1);
            }
        }

        int subLength = 23 - 1;

        return "*" + loggerName.substring(length - subLength);
    }

    static String toLoggerTag(String fullLoggerName) {
        if (fullLoggerName == null) {
            return "null";
        } else {
            int nameLength = fullLoggerName.length();
            if (nameLength <= 23) {
                return fullLoggerName;
            } else {
                StringBuilder sb = new StringBuilder(26);
                int i = 0;
                int rLength = 0;
                // Each pass adds a segment's first letter, a '*' when the segment had more
                // letters, and a dot. For "org.demo.sample.Activity1" (25 chars) this builds
                // "o*.d*.s*." and appends "Activity1", giving an 18-character tag. With
                // "LongActivityName" as the class name the total would be 25, so shortenName
                // returns "LongActivityName".
                do {
                    int dotIndex = fullLoggerName.indexOf('.', i);
                    if (dotIndex == -1) {
                        break;
                    }
                    sb.append(fullLoggerName.charAt(i));
                    if (dotIndex - i > 1) {
                        sb.append('*');
                    }

                    sb.append('.');
                    i = dotIndex + 1;
                    rLength = sb.length();
                } while (rLength <= 23);

                // Abbreviated package prefix plus the full simple class name, if it fits.
                if (rLength != 0 && rLength + (nameLength - i) <= 23) {
                    return sb.append(fullLoggerName, i, nameLength).toString();
                }

                return shortenName(fullLoggerName);
            }
        }
    }

    @Override
    public Logger2 createLogger(String name) {
        String tag = toLoggerTag(name);
        Logger2 logger = loggers.get(tag);
        if(logger == null) {
            logger = new TagLogger(tag);
            Logger2 fromCache = loggers.putIfAbsent(tag, logger);
            // Use the instance cached by another thread, if any.
            if(fromCache != null) {
                logger = fromCache;
            }
        }
        return logger;
    }

}
