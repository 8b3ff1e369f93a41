package app.callback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One line of a meet client's server log (POST_LOG): time, tag and message.
 */
class ServerLogEntry {
    private final long time = System.currentTimeMillis();
    private final String tag;
    private final String message;

    ServerLogEntry(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time)) + " [" + tag + "] " + message;
    }
}
