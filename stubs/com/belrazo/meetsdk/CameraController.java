// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The camera of the video component; the app names its facing (the index is the camera id).
package com.belrazo.meetsdk;

public interface CameraController {

    enum CameraFacing {
        Front, Back;

        /** The camera id (index into values()). */
        public int getValue() {
            return ordinal();
        }
    }
}
