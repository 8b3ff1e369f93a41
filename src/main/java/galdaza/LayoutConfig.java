package galdaza;

/**
 * Shows a user's profile in place of the built-in profile screen (see MeetStateHolder.getLayout).
 */
public interface LayoutConfig {

    void showProfile(String uniqueId, Object extras);
}
