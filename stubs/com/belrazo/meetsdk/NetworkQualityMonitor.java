// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The VoIP component of a session (MeetSessionCore.joinAudioWithVoip hands one out).
package com.belrazo.meetsdk;

public interface NetworkQualityMonitor {

    /** One participant's audio network quality (lists of them reach the participant screens). */
    class NetworkQualityReport {
    }

    /** Told of quality reports; the stand-in sends none. */
    interface NetworkQualityListener {
    }
}
