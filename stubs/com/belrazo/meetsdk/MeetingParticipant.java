// Stand-in for the audio/video meeting engine's participant type (engine can't be had): the
// members the model's roster classes implement. Meet-area parts extend this file as needed.
package com.belrazo.meetsdk;

public interface MeetingParticipant {

    enum PresenceState {
        NotIn,
        InCameraOn,
        InCameraOff
    }

    enum AudioState {
        None,
        Mute,
        Unmute
    }

    enum VideoState {
        None,
        Mute,
        Unmute
    }

    PresenceState getPresence();

    AudioState getAudioState();

    VideoState getVideoState();

    String getParticipantId();

    boolean isUserOnline();

    boolean isMyself();
}
