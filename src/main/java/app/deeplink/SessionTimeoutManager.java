package app.deeplink;

/**
 * The session-timeout notice, under the name some callers use (see SessionUtils).
 */
public class SessionTimeoutManager {

    public static void hideSessionTimeout() {
        SessionUtils.hideSessionTimeout();
    }
}
