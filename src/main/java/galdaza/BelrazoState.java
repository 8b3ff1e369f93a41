package galdaza;

/**
 * Told by the meet screen when a live session ends or fails (see MeetStateHolder.getBelrazoState).
 */
public interface BelrazoState {

    void onSessionEnd(String sessionKey);

    void onSessionError(int errorCode, String errorMessage);
}
