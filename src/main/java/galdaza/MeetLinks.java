package galdaza;

/**
 * Opens a binder's location/link screen in place of the built-in picker (see MeetStateHolder.getMeetLinks).
 */
public interface MeetLinks {

    void open(String binderId, Object extras);

    default void openLink(String binderId, Object extras) {
        open(binderId, extras);
    }
}
