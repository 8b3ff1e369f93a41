/*
 * Declares callbacks for a session starting, stopping and failing.
 */
package meet.session;

public interface SessionCallbacks {
    void onSessionStarted();

    void onSessionStopped();

    void onSessionFailed();
}
