package galdaza;

/**
 * State slot of MeetStateHolder (getRoomState()); no caller reads a member of it.
 */
public interface PolicyState {
}
