/*
 * Logging levels from none to verbose, each carrying a fixed integer that getValue returns.
 */
package logging;

/**
 * <p>
 * <b>LogLevel</b>
 * </p>
 */
public enum LogLevel {
    NONE(100),
    VERBOSE(600),
    DEBUG(500),
    INFO(400),
    WARN(300),
    ERROR(200);

    private final int value;

    LogLevel(int value) { this.value = value; }

    public int getValue() { return value; }
}
