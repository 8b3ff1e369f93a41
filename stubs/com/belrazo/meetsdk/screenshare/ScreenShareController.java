// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// Controls the shared screen of a meet and hands out its annotation session.
package com.belrazo.meetsdk.screenshare;

public class ScreenShareController {
    private final ScreenShareSession session = new ScreenShareSession();

    public ScreenShareSession getSession() {
        return session;
    }

    /** The stand-in has nothing to set up, so it is always ready. */
    public boolean isReady() {
        return true;
    }
}
