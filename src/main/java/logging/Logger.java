package logging;

/**
 * <p>
 * <b>Logger</b>
 * </p>
 * A logger handed out by {@link Loggers}.
 */
public interface Logger {
}
