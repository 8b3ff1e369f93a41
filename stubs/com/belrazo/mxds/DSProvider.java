// Stand-in for the meeting engine's screen-share component (com.belrazo.mxds), a native SDK no registry serves.
// Error codes it reports (used by app.meet.error.MeetErrorImpl.fromDsError).
package com.belrazo.mxds;

public interface DSProvider {
    enum DSErrorCode {
        INVALID_PARAM, NETWORK_PROXY_FAILED, NETWORK_PROXY_PASSWD, START_DS_DENIED, STOP_DS_DENIED, INVALID_DSID,
        TIMEOUT_JOINSERVER, INTERNAL_SERVER
    }
}
