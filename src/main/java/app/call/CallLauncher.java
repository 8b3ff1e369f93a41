package app.call;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;

/**
 * Starts and joins calls (meet.call.CallManager). A CallRequest carries the options of one call.
 */
public interface CallLauncher {

    /** Options of a call or meet to start; screens fill the fields they know. */
    class CallRequest {
        /** The conversation (or meet) the call belongs to. */
        public UserBinder binder;
        public UserBinder userBinder;
        /** The meet whose contacts are invited. */
        public UserBinder target;
        public UserBase sender;
        public String userId;

        public boolean audio;
        public boolean audioEnabled;
        public boolean voip;
        public boolean video;
        public boolean videoEnabled;
        public boolean videoOn;
        public boolean silent;
        public boolean autoRecord;
        public boolean scheduled;
        public boolean startNow;
        public boolean callNow;
        public boolean forceVideoOn;
        public boolean meetNow;
        public boolean direct;
        public boolean directChat;
        public boolean callAllowed;
        public boolean inviteAll;

        /** Start options passed to LiveMeetManager.applyMeetFlags (meet flags on, video on). */
        public boolean meetFlags;
        public boolean options;
        public boolean flags;
        public boolean startOptions;

        public Bundle extras;
    }

    /** Starts a call with a user, in a conversation when one is given. */
    void startCall(UserBinder group, User user, String topic, CallRequest options, ApiCallback<CallSession> apiCallback);

    /** Joins a call that rings or runs. */
    void joinCall(Meet meet, ApiCallback<CallSession> apiCallback);
}
