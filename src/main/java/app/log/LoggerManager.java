package app.log;

import logging.LoggerFactory;

/**
 * Manager for the {@link LoggerFactory}.
 */
public class LoggerManager {

    /** The static singleton instance. */
    private static final LoggerManager INSTANCE = new LoggerManager();

    private static final String factoryClassName = LoggerCache.class.getName();

    public static String VERSION = "1.6.99";

    /**
     * Set once in the constructor, so every caller shares one LoggerCache and its cached loggers.
     */
    private final LoggerFactory factory;


    /**
     * Create a new instance with default factory implementation.
     */
    private LoggerManager() {
        this.factory = new LoggerCache();
    }

    /**
     * Get a {@link LoggerFactory} instance.
     */
    public LoggerFactory getFactory() {
        return factory;
    }

    /**
     * Get the singleton manager.
     */
    public static LoggerManager getInstance() {
        // Created eagerly when the class loads, so this needs no locking.
        return INSTANCE;
    }

}
