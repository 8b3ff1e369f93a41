/*
 * Static helpers that create loggers through the factory held by the LoggerManager singleton,
 * keyed by a tag or by a class's simple name.
 */
package logging;

import app.log.LoggerManager;

/**
 * <p>
 * <b>Loggers</b>
 * </p>
 */
public class Loggers {
    public static Logger2 getLogger(String tag) {
        return getFactory().createLogger(tag);
    }

    public static LoggerFactory getFactory() {
        return LoggerManager.getInstance().getFactory();
    }

    public static Logger2 getLoggerFor(Class<?> clazz) {
        return getLogger(clazz.getSimpleName());
    }
}
