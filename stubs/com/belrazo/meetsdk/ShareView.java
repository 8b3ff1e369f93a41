// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The screen-share component of a session (MeetSessionCore.joinScreenShare / startScreenShare).
package com.belrazo.meetsdk;

public interface ShareView {

    /** The view that shows the shared screen; the stand-in has no frames to draw, so it is empty. */
    default android.view.ViewGroup getShareView(android.content.Context context) {
        return new android.widget.FrameLayout(context);
    }

    /** Events of the shared screen; the stand-in raises none. */
    interface ShareViewListener {
    }
}
