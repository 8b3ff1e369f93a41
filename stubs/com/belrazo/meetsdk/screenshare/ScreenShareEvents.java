// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
package com.belrazo.meetsdk.screenshare;

public final class ScreenShareEvents {

    private ScreenShareEvents() {
    }

    public interface ScreenShareListener {
        void onScreenShareStopped();
    }
}
