package galdaza;

/**
 * Handles an access error in place of the screen's own message (see MeetStateHolder.getPolicy).
 */
public interface AccessPolicy {

    void handle(int errorCode, String errorMessage);

    default void handleError(int errorCode, String errorMessage) {
        handle(errorCode, errorMessage);
    }
}
