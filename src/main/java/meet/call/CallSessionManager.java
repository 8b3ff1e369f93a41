/*
 * Keeps the one CallSession shared across the app and rebroadcasts its events on the default
 * EventBus. setCallSession registers this object as the session's listener, and each listener
 * callback is wrapped in a CallEvent. When the session ends, the stored session is cleared before
 * the ENDED event is posted.
 */
package meet.call;

import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;

import org.greenrobot.eventbus.EventBus;

public class CallSessionManager implements CallSession.EventListener {

    public static class CallEvent {
        /**
         * Set once in the constructor; data is filled only for CALL_STATE_CHANGED, where it holds
         * the new CallState.
         */
        private CallSession session;
        private CallEventType type;
        private Object data;

        public CallEvent(CallSession session, CallEventType type) {
            this.session = session;
            this.type = type;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }

        public CallEventType getType() {
            return type;
        }
    }

    public enum CallEventType {
        MEET_STARTED,
        ENDED,
        CALL_STATE_CHANGED,
        PEER_UPDATED,
        RECONNECT_FAILED
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * every thread.
     */
    private static volatile CallSessionManager instance;
    private CallSession callSession;
    private int pendingEvent;

    private CallSessionManager() {
    }

    public static CallSessionManager getInstance() {
        if (instance == null) {
            synchronized (CallSessionManager.class) {
                if (instance == null) {
                    instance = new CallSessionManager();
                }
            }
        }
        return instance;
    }

    public CallSession getCallSession() {
        return callSession;
    }

    public void setPendingEvent(int pendingEvent) {
        this.pendingEvent = pendingEvent;
    }

    public void setCallSession(CallSession session) {
        this.callSession = session;
        // A null session is stored without registering anything, which also drops the stored
        // reference.
        if (this.callSession != null) {
            this.callSession.setEventListener(this);
        }
    }

    private void clearSession() {
        if (callSession != null) {
            // The listener is detached before the reference is dropped so the ended session stops
            // calling back; pendingEvent also returns to 0.
            callSession.setEventListener(null);
            callSession = null;
        }
        pendingEvent = 0;
    }

    @Override
    public void onMeetStarted(CallSession callSession, MeetSession meetSession) {
        CallEvent event = new CallEvent(callSession, CallEventType.MEET_STARTED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallStateChanged(CallState state) {
        // The callback carries no session, so the event uses the one stored here, which may be
        // null if none is set.
        CallEvent event = new CallEvent(callSession, CallEventType.CALL_STATE_CHANGED);
        event.setData(state);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onPeerUpdated() {
        CallEvent event = new CallEvent(callSession, CallEventType.PEER_UPDATED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallSessionEnded(CallSession callSession) {
        // Clearing first means subscribers handling ENDED already see getCallSession() return
        // null; the event still carries the ended session.
        clearSession();
        CallEvent event = new CallEvent(callSession, CallEventType.ENDED);
        EventBus.getDefault().post(event);
    }

    /**
     * Reconnecting and reconnected post no event; only a failed reconnect is broadcast.
     */
    @Override
    public void onCallSessionReconnecting(CallSession callSession) {

    }

    @Override
    public void onCallSessionReconnected(CallSession callSession) {

    }

    @Override
    public void onCallSessionReconnectFailed(CallSession callSession) {
        CallEvent event = new CallEvent(callSession, CallEventType.RECONNECT_FAILED);
        EventBus.getDefault().post(event);
    }
}
