/*
 * Wraps one UserCallLog record and turns its raw fields into call facts: direction, state, peer,
 * display name and times. Most getters read the log lazily and keep the result in a field. The
 * peer is looked up in ChatClientImpl's contacts, by peer user id when there is one and otherwise
 * by the number parsed from the peer SIP address. setPeer, reached from outside the package
 * through CallModelHelper, can preset the peer and stop further lookups. equals and hashCode
 * follow the wrapped log, while isSame compares calls by who the peer is.
 */
package com.belrazo.sdk2.meet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.util.Log;

import app.binder.model.UserCallLog;

import app.board.helpers.NameUtils;

import java.util.Objects;

import sip.SipAddressParser;

public class Call implements Parcelable {
    private static final String TAG = Call.class.getSimpleName();

    /**
     * Reads the two strings writeToParcel writes, in the same order: log id, then object id. The
     * new log gets them only when both are non-empty; otherwise the Call wraps a blank
     * UserCallLog. Peer data, the parsed address and times are not parceled, so the restored Call
     * resolves them again from its log.
     */
    public static final Creator<Call> CREATOR = new Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel in) {
            UserCallLog callLog = new UserCallLog();
            String id = in.readString();
            String binderId = in.readString();
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(binderId)) {
                callLog.setId(id);
                callLog.setObjectId(binderId);
            }
            return new Call(callLog);
        }

        @Override
        public Call[] newArray(int size) {
            return new Call[size];
        }
    };
    private UserCallLog callLog;
    /**
     * Built on first use by getPeerSipNumber, getPeerSipName or getPeerName and then shared by all
     * three, so a later change to the log's address is not seen.
     */
    private SipAddressParser.Parsed parsedSipAddress;

    /**
     * Set only by setPeer, even with a null user; from then on getPeer stops querying contacts and
     * returns what setPeer stored.
     */
    private boolean peerResolved;
    private UserBase peerEntity;
    private String peerSipAddress;
    private String peerUserId;
    private User peerUser;
    /**
     * The three times are cached only once non-zero, so a log that still reports 0 is read again
     * on every call.
     */
    private long createdTime;
    private long startTime;
    private long endTime;

    interface EventListener2 {
    }

    public int getClientType() {
        return callLog.getClientType();
    }

    /**
     * Direction is a raw type code: 10 counts as outgoing and 20 as incoming (see isIncoming); any
     * other code is neither.
     */
    public boolean isOutgoing() {
        return callLog.getType() == 10;
    }

    /**
     * Only NO_ANSWER, CANCELED and DECLINED count as missed; an incoming call that ended as ENDED
     * or FAILED does not.
     */
    public boolean isMissedIncomingCall() {
        return isIncoming() && (getState() == CallState.NO_ANSWER
                || getState() == CallState.CANCELED
                || getState() == CallState.DECLINED);
    }

    /**
     * Uses CallState's int overload of valueOf, so an unknown status gives INVALID rather than an
     * exception.
     */
    public CallState getState() {
        return CallState.valueOf(callLog.getStatus());
    }

    public CallClientType getPeerClientType() {
        return CallClientType.valueOf(callLog.getPeerClientType());
    }

    public long getId() {
        return callLog.getSequence();
    }

    public String getMeetBinderId() {
        return callLog.getBoardId();
    }

    public String getMeetId() {
        return callLog.getSessionKey();
    }

    public boolean isIncoming() {
        return callLog.getType() == 20;
    }

    /**
     * Must receive a UserImpl, since the entity is taken by cast; a null user clears both fields
     * and still blocks later lookups.
     */
    void setPeer(User user) {
        peerUser = user;
        peerEntity = user != null ? ((UserImpl) user).getUserObject() : null;
        peerResolved = true;
    }

    /**
     * Looks up the contact by peer user id if non-empty, otherwise by the parsed SIP number. A
     * null result is not cached, so each call queries again until a contact is found or setPeer
     * runs. Example: no user id and no contact for the number gives null now and a fresh query
     * next time.
     */
    public User getPeer() {
        if (peerUser == null && !peerResolved) {
            String userId = getPeerUserId();
            if (!TextUtils.isEmpty(userId)) {
                peerUser = ChatClientImpl.getInstance().getContactWithUserId(userId);
            } else {
                peerUser = ChatClientImpl.getInstance().getContactWithNumber(getPeerSipNumber());
            }
        }
        if (peerEntity == null && !peerResolved) {
            peerEntity = peerUser != null ? ((UserImpl) peerUser).getUserObject() : null;
        }
        return peerUser;
    }

    private UserBase getPeerEntity() {
        getPeer();
        return peerEntity;
    }

    /**
     * When no peer resolves, the callback gets error code -3000; a null callback is then skipped.
     */
    public void fetchPeerAvatar(ApiCallback<String> callback) {
        getPeer();
        if (peerUser != null) {
            peerUser.fetchAvatar(callback);
        } else {
            if (callback != null) {
                callback.onError(-3000, "No peer user");
            }
        }
    }

    /**
     * Only a non-empty id is cached, so an empty or null log value is read again on each call.
     */
    public String getPeerUserId() {
        if (TextUtils.isEmpty(peerUserId)) {
            peerUserId = callLog.getPeerUserId();
        }
        return peerUserId;
    }

    public String getPeerSipAddress() {
        if (peerSipAddress == null) {
            peerSipAddress = callLog.getPeerSipAddress();
        }
        return peerSipAddress;
    }

    /**
     * The parse result is stored in parsedSipAddress and reused by the other SIP accessors.
     */
    public String getPeerSipNumber() {
        if (parsedSipAddress == null) {
            parsedSipAddress = SipAddressParser.parse(getPeerSipAddress());
        }
        return parsedSipAddress.number;
    }


    private String getPeerSipName() {
        if (parsedSipAddress == null) {
            parsedSipAddress = SipAddressParser.parse(getPeerSipAddress());
        }
        return parsedSipAddress.getContactAddress();
    }

    /**
     * Takes the first non-empty source: the resolved contact's full name (tried only when there is
     * a user id or a SIP number), then the first and last name in the log, then the SIP display
     * name, then the formatted SIP number, else an empty string. Example: a user id with no
     * matching contact falls through to the log's names.
     */
    public String getPeerName() {
        if (!TextUtils.isEmpty(getPeerUserId())) {
            UserBase peer = getPeerEntity();
            if (peer != null) {
                return NameUtils.formatFullName(peer.getFirstName(), peer.getLastName(), peer.getEmail(), "");
            }
        } else if (!TextUtils.isEmpty(getPeerSipNumber())) {
            UserBase peer = getPeerEntity();
            if (peer != null) {
                return NameUtils.formatFullName(peer.getFirstName(), peer.getLastName(), peer.getEmail(), "");
            }
        }

        String text = NameUtils.formatFullName(callLog.getPeerFirstName(), callLog.getPeerLastName(), null, "");
        if (!TextUtils.isEmpty(text)) {
            return text;
        } else {
            if (parsedSipAddress == null) {
                parsedSipAddress = SipAddressParser.parse(getPeerSipAddress());
            }
            String displayName = parsedSipAddress.displayName;
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            } else {
                String phoneNumber = SipAddressParser.formatNumber(parsedSipAddress);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    return phoneNumber;
                } else {
                    return "";
                }
            }
        }
    }

    public long getCreatedTime() {
        if (createdTime == 0) {
            createdTime = callLog.getCreatedTime();
        }
        return createdTime;
    }

    public long getStartTime() {
        if (startTime == 0) {
            startTime = callLog.getStartTime();
        }
        return startTime;
    }

    public long getEndTime() {
        if (endTime == 0) {
            endTime = callLog.getEndTime();
        }
        return endTime;
    }

    /**
     * Also triggers peer lookups on both calls. Both user ids present: they must match. Only one
     * present: the other call's entity, resolved from a valid SIP number, must carry that id.
     * Neither present: both numbers must be valid and both resolved entities share a user id.
     * Example: id "u1" against a call with no id whose number resolves to a contact with id "u1"
     * gives true.
     */
    public boolean isSame(Call other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        String userId = this.getPeerUserId();
        String otherUserId = other.getPeerUserId();
        if (TextUtils.isEmpty(userId)) {
            if (TextUtils.isEmpty(otherUserId)) {
                String sipNumber = this.getPeerSipNumber();
                String otherSipNumber = other.getPeerSipNumber();
                boolean isValidSipNumber = SipAddressParser.isValidNumber(sipNumber) && SipAddressParser.isValidNumber(otherSipNumber);
                if (isValidSipNumber) {
                    UserBase userBase = getPeerEntity();
                    UserBase otherUserBase = other.getPeerEntity();
                    if (userBase != null && otherUserBase != null && Objects.equals(userBase.getUserId(), otherUserBase.getUserId())) {
                        return true;
                    }
                }
            } else {
                boolean isValidSipNumber = SipAddressParser.isValidNumber(this.getPeerSipNumber());
                if (isValidSipNumber) {
                    UserBase userBase = getPeerEntity();
                    if (userBase != null && Objects.equals(userBase.getUserId(), otherUserId)) {
                        return true;
                    }
                }
            }
        } else {
            if (TextUtils.isEmpty(otherUserId)) {
                boolean isValidSipNumber = SipAddressParser.isValidNumber(other.getPeerSipNumber());
                if (isValidSipNumber) {
                    UserBase userBase = other.getPeerEntity();
                    if (userBase != null && Objects.equals(userId, userBase.getUserId())) {
                        return true;
                    }
                }
            } else if (Objects.equals(userId, otherUserId)) {
                return true;
            }
        }

        // Reached after every failed id check; an empty own address never matches, so two calls
        // without addresses are not the same.
        String sipName = this.getPeerSipName();
        String otherSipName = other.getPeerSipName();
        if (!TextUtils.isEmpty(sipName) && Objects.equals(sipName, otherSipName)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Call call = (Call) o;
        // Equal exactly when the wrapped logs are, whatever the cached peer fields hold; hashCode
        // uses the same log so the two agree.
        return callLog.equals(call.callLog);
    }

    @Override
    public int hashCode() {
        return callLog.hashCode();
    }

    @Override
    public String toString() {
        return "Call{" +
                "mCallLog=" + callLog +
                ", contactAddress=" + getPeerSipName() +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match what CREATOR reads: id first, then object id.
        EntityBase call = callLog;
        if (call != null) {
            dest.writeString(call.getId());
            dest.writeString(callLog.getObjectId());
        }
    }

    public void setEventListener(EventListener2 listener) {
        Log.i(TAG, "setEventListener() called with EventListener = {}", listener);
    }

    UserCallLog getCallLog() {
        return callLog;
    }

    public Call(UserCallLog callLog) {
        this.callLog = callLog;
    }

    boolean isPeerResolved() {
        return peerResolved;
    }
}
