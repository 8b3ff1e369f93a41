package galdaza;

/**
 * Told when the conversation content scrolls under the meet view (see MeetStateHolder.getMeetState).
 */
public interface MeetState {

    void onContentOffsetChanged(int top, int screenY);
}
