// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The screen-share component of a session (MeetSessionCore.joinScreenShare / startScreenShare).
package com.belrazo.meetsdk;

public interface ShareView {

    /** Events of the shared screen; the stand-in raises none. */
    interface ShareViewListener {
    }
}
