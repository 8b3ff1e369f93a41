package galdaza;

/**
 * Told of meet events and of the limits a meet reaches (MeetStateHolder keeps the one listener).
 */
public interface MeetListener {

    void onMeetStarted();

    void onMeetEnded();

    void onParticipantJoined(String memberId, long left);

    void onParticipantLeft(String memberId, long left);

    void onParticipantsChanged(String sessionId, long current, long total);

    void onTimeWarning(long minutesLeft);

    void onInviteLimitReached(long limit, long invited);

    /**
     * The meet's user limit is reached; the same as an invite limit of max with count invited.
     */
    default void onUsersLimitReached(long max, long count) {
        onInviteLimitReached(max, count);
    }

    /**
     * The board's user limit is reached.
     */
    default void onLimitReached() {
    }

    /**
     * The chat hides feeds older than the org's history permission (maxHistory).
     */
    default void onHistoryLimit(long maxHistory) {
    }
}
