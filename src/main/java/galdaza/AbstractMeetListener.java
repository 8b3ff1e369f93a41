package galdaza;

/**
 * Base class for {@link MeetListener} implementations.
 */
public abstract class AbstractMeetListener implements MeetListener {

    /**
     * Both callbacks are abstract, so every subclass must implement them.
     */
    public abstract void onStatusChanged(String state, long duration);

    public abstract void onDurationChanged(long duration);
}
