package galdaza;

/**
 * State slot of MeetStateHolder (getSessionState()); no caller reads a member of it.
 */
public interface SessionState {
}
