/*
 * Lazily created singleton that receives call-session and call events from the meeting SDK and
 * republishes them on the default EventBus. Session callbacks become CallSessionEvent posts. Newly
 * received calls either open the incoming-call screen directly or are posted as CallNotification
 * events, sticky when nobody subscribes yet. Updated calls are reposted and checked for a missed
 * incoming call, announced by a local broadcast. It also holds the current CallSession,
 * registering itself as its listener, and the last ringing call set by callers.
 */
package app.call;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.AppContext;
import core.IntentActions;
import app.callback.ProfileInteractorImpl;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.chat.ChatClientUCCallEx;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class CallManager implements CallSession.EventListener, ChatClientUCCallEx.CallEventListener {

    private static final String TAG = "f";
    /**
     * Volatile so a ring call stored on one thread is visible to readers on another.
     */
    private volatile Call lastRingCall;
    private CallSession callSession;
    private int sessionState;
    private static volatile CallManager instance = null;

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the check inside the lock stops two threads from each creating one.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            synchronized (CallManager.class) {
                if(instance == null) {
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers this manager as the session's listener so its ended and reconnect callbacks arrive
     * here.
     */
    public void setCallSession(CallSession session) {
        callSession = session;
        if (session != null)
            session.setEventListener(this);
    }

    public void setLastRingCall(Call lRingCall) {
        Log.i(TAG, "setLastRingCall: call={}", lRingCall);
        lastRingCall = lRingCall;
    }

    @Override
    public void onCallSessionEnded(CallSession session) {
        // The event is posted first; the stored session is then unregistered and dropped, and
        // sessionState reset to 0.
        CallSessionEvent cse = new CallSessionEvent(session, CallSessionEventType.ENDED);
        EventBus.getDefault().post(cse);

        if (callSession != null) {
            callSession.setEventListener(null);
            callSession = null;
        }
        sessionState = 0;
    }

    @Override
    public void onCallSessionReconnectFailed(CallSession session) {
        CallSessionEvent cse = new CallSessionEvent(session, CallSessionEventType.RECONNECT_FAILED);
        EventBus.getDefault().post(cse);
    }

    @Override
    public void onCallSessionReconnected(CallSession session) {
        CallSessionEvent cse = new CallSessionEvent(session, CallSessionEventType.RECONNECTED);
        EventBus.getDefault().post(cse);
    }

    @Override
    public void onCallSessionReconnecting(CallSession session) {
        CallSessionEvent cse = new CallSessionEvent(session, CallSessionEventType.RECONNECTING);
        EventBus.getDefault().post(cse);
    }

    @Override
    public void onCallStateChanged(CallState callState) {

    }

    @Override
    public void onCallsReceived(List<Call> calls) {
        if (calls == null || calls.isEmpty())
            return;
        for (Call call : calls) {
            // The level is read again for each call. 0 opens the incoming-call screen at once; any
            // other value leaves the call to whoever handles CallNotification.
            int notificationLevel = ProfileInteractorImpl.getInstance().getBinderInfo().getMeetNotificationLevel();
            int NOTIFY_ON = 0;
            Log.i(TAG, "onCallsReceived: meetNotificationLevel={}", notificationLevel);
            if(NOTIFY_ON == notificationLevel) {
                BinderNavigator.navigateToIncomingCall(AppContext.getContext(), call, null);
            } else {
                // A registered CallNotification subscriber is taken as the app being open.
                boolean isAppOpened = EventBus.getDefault().hasSubscriberForEvent(CallNotification.class);
                Log.i(TAG, "onCallsReceived: isAppOpened={}", isAppOpened);
                CallNotification callNotifyEvent = new CallNotification(call, CallNotificationType.INCOMING);
                if (isAppOpened) {
                    EventBus.getDefault().post(callNotifyEvent);
                } else {
                    // No subscriber yet: keep the event so it is delivered once the app registers
                    EventBus.getDefault().postSticky(callNotifyEvent);
                }
            }
        }
    }

    @Override
    public void onCallsUpdated(List<Call> calls) {
        if (calls == null || calls.isEmpty())
            return;
        for (Call call : calls) {
            // Each updated call is reposted as an UPDATE notification before the missed-call
            // check.
            CallNotification callNotificationEvent = new CallNotification(call, CallNotificationType.UPDATE);
            EventBus.getDefault().post(callNotificationEvent);
            notifyMissedCall(call);
        }
    }

    @Override
    public void onPeerUpdated() {

    }

    @Override
    public void onMeetStarted(CallSession session, MeetSession meetSession) {
        CallSessionEvent cse = new CallSessionEvent(session, CallSessionEventType.MEET_STARTED);
        EventBus.getDefault().post(cse);
    }

    private static Handler handler;
    static {
        // Created during class initialization, so it posts to the looper of the thread that first
        // loads CallManager.
        handler = new Handler();
    }
    private void notifyMissedCall(final Call call) {

        // Runs later on the handler's thread. Only incoming calls in the NO_ANSWER, DECLINED or
        // CANCELED state produce a broadcast, whose text uses the peer name or the Unknown string.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (call == null)
                    return;

                if(!call.isIncoming()) {
                    return;
                }
                switch (call.getState()) {
                    case NO_ANSWER:
                    case DECLINED:
                    case CANCELED:
                        String text = null;
                        String name = call.getPeerName();
                        if (!TextUtils.isEmpty(name)) {
                            text = AppContext.getString(R.string.Missed_call_from, name);
                        } else {
                            name = AppContext.getString(R.string.Unknown);
                            text = AppContext.getString(R.string.Missed_call_from, name);
                        }

                        if (!TextUtils.isEmpty(text)) {
                            // send broadcast
                            Intent intent = new Intent(IntentActions.MISSED_CALL);
                            intent.putExtra("content_text", text);
                            LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
                        }
                        break;
                }
            }
        });

    }

    private CallManager() {
    }

    public CallSession getCallSession() {
        return callSession;
    }

    public Call getLastRingCall() {
        return lastRingCall;
    }

    public enum CallSessionEventType {
        MEET_STARTED,
        ENDED,
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED
    };

    /**
     * A non-static inner class, so each notification holds a reference to the manager instance.
     */
    public class CallNotification {
        private Call call;
        private CallNotificationType type;

        public CallNotification(Call mCall, CallNotificationType mType) {
            call = mCall;
            type = mType;
        }

        public Call getCall() {
            return call;
        }

        public CallNotificationType getType() {
            return type;
        }
    }

    /**
     * Posted for every session callback; subscribers read its type.
     */
    public static class CallSessionEvent {
        private CallSession session;
        CallSessionEventType type;

        public CallSessionEvent(CallSession session, CallSessionEventType type) {
            this.session = session;
            this.type = type;
        }

        public CallSessionEventType getType() {
            return type;
        }

    }

    public enum CallNotificationType {
        INCOMING, UPDATE
    }
}
