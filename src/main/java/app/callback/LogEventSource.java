/*
 * A source of log events that listeners subscribe to. Each LogEvent carries a name, string
 * parameters, an int code and a long timestamp, and the source has start and cleanup calls.
 */
package app.callback;

import java.util.Map;

public interface LogEventSource {
    class LogEvent {
        public String name;
        public Map<String, String> params;
        public int code;
        public long timestamp;
    }

    interface LogEventListener {
       void onLogEvent(LogEvent event);
    }

    void addListener(LogEventListener listener);

    void start();

    void cleanup();
}
