package app.meet.incoming;

/**
 * The ringing screen as its presenter sees it.
 */
public interface MeetView {
    void dismiss();

    void setBrandName(String name);

    void joinMeet();

    void onUserJoined();

    void onMeetEnded();
}
