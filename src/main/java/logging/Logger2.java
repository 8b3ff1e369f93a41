package logging;

import com.belrazo.util.Log;

/**
 * <p>
 * <b>Logger2</b>
 * </p>
 * Logger created by a {@link LoggerFactory} for one tag.
 */
public interface Logger2 extends Logger {

    /** Logs a debug message under the tag. */
    static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
