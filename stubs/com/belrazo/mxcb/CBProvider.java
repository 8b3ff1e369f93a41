// Stand-in for the co-browse engine (com.belrazo.mxcb), a native SDK no registry serves.
// Error codes the engine reports (used by app.meet.error.MeetErrorImpl.fromCallbackError).
package com.belrazo.mxcb;

public interface CBProvider {
    enum CBErrorCode { UNKNOWN, NOT_STARTED, INVALID_TAB, START_CB_DENIED }
}
