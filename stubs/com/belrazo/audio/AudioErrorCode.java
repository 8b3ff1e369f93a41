// Stand-in for the meeting engine's audio component (com.belrazo.audio), a native SDK no registry serves.
// Error ids the audio component reports.
package com.belrazo.audio;

public enum AudioErrorCode {
    INVALID_STATE(1),
    NETWORK_PROXY_FAILED(2),
    NETWORK_PROXY_PASSWD(3),
    TIMEOUT_JOINSERVER(4),
    INTERNAL_SERVER(5),
    AUDIO_CREATE_WEBRTC(6),
    AUDIO_DEVICE_PLAYBACK(7),
    AUDIO_DEVICE_RECORDING(8);

    private final int value;

    AudioErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
