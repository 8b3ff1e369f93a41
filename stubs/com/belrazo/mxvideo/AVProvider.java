// Stand-in for the meeting engine's video renderer (com.belrazo.mxvideo), a native SDK no registry serves.
// Error codes the video component reports (used by app.meet.error.MeetErrorImpl.fromAvError).
package com.belrazo.mxvideo;

public interface AVProvider {
    enum AVErrorCode {
        INTERNAL, INVALID_PARAM, NETWORK_PROXY_FAILED, NETWORK_PROXY_PASSWD, TIMEOUT_JOINSERVER, INTERNAL_SERVER,
        ERR_VIDEO_NO_DEVICE
    }
}
