package com.belrazo.sdk2.chat;

import androidx.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;

import java.util.List;

/**
 * Call control for the chat client. Calls start from a user or a PBX number and are cancelled by
 * an integer service id, while reject and join take a Call object.
 */
public interface ChatClientUCCallEx {

    /**
     * Both methods receive lists, so a single event may report several calls at once.
     */
    interface CallEventListener {

        /**
         * Called when one of the existing calls is updated.
         *
         * @param calls Existing calls which are updated.
         */
        void onCallsUpdated(List<Call> calls);

        /**
         * Called when there are one or more incoming calls.
         *
         * @param calls Incoming calls.
         */
        void onCallsReceived(List<Call> calls);
    }

    /**
     * Set global call event listener.
     */
    void setCallEventListener(CallEventListener listener);

    /**
     * Starts a new call with specific user.
     *
     * @param user The user you want to call
     */
    void startCall(User user, ApiCallback<CallSession> callback);

    /**
     * Starts a new call for a pbx number.
     *
     * @param number  The pbx number you want to call
     */
    void startPBXCall(@NonNull String number, final ApiCallback<CallSession> callback);

    /**
     * Cancel a call
     *
     * @param callId the call service id
     */
    void cancelCall(int callId);

    /**
     * Decline a call.
     */
    public void rejectCall(Call call, ApiCallback<Void> callback);


    /**
     * Join a call.
     *
     * @param call     Call.
     * @param callback ApiCallback.
     */
    void joinCall(Call call, ApiCallback<CallSession> callback);
}
