/*
 * Reads a call log entry's times, status, type, client types and peer details from stored fields.
 * The call id and session key are cached in fields after the first non-empty read. Equality
 * compares call ids only.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.EntityBase;

import util.StringUtils;

public class UserCallLog extends EntityBase {

    private String callId;
    private String sessionKey;

    public long getStartTime() {
        return super.getLong("start_time");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getType() {
        return super.getInt("type");
    }

    public int getClientType() {
        return super.getInt("client_type");
    }

    public int getPeerClientType() {
        return super.getInt("peer_client_type");
    }

    public String getPeerFirstName() {
        return super.getString2("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getString2("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getString2("peer_sip_address");
    }

    public String getPeerUserId() {
        return super.getString2("peer_user_id");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public String getBoardId() {
        return super.getString2("board_id");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public long getEndTime() {
        return super.getLong("end_time");
    }


    /**
     * Reads call_id again on each call while the cache is null or empty. Once the cache is
     * non-empty, it is returned as-is even if the stored field later changes.
     */
    public String getCallId() {
        if(StringUtils.isEmpty(callId)) {
            callId = super.getString2("call_id");
        }
        return callId;
    }

    /**
     * Same caching rule as getCallId, applied to session_key.
     */
    public String getSessionKey() {
        if(StringUtils.isEmpty(sessionKey)) {
            sessionKey = super.getString2("session_key");
        }
        return sessionKey;
    }

    /**
     * Two logs with the same call id are equal even when their sequence, status or times differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserCallLog callLog = (UserCallLog) o;

        return StringUtils.isEqual(this.getCallId(), callLog.getCallId());
    }

    /**
     * The session key is printed under the label meetId and the status under callState.
     */
    @Override
    public String toString() {
        return "UserCallLog{" +
                "sequence='" + getSequence() + '\'' +
                ", meetId='" + getSessionKey() + '\'' +
                ", callState='" + getStatus() + '\'' +
                ", callType='" + getType() + '\'' +
                ", clientType='" + getClientType() + '\'' +
                ", peerClientType='" + getPeerClientType() + '\'' +
                ", peerUserId='" + getPeerUserId() + '\'' +
                '}';
    }
}
