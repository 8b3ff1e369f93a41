package logging;

/**
 * <p>
 * <b>LoggerFactory</b>
 * </p>
 */
public interface LoggerFactory {
    /**
     * Create logger instance for tag.
     *
     * @param tag
     *         - component tag
     * @return log Logger2 instance
     */
    Logger2 createLogger(String tag);
}
