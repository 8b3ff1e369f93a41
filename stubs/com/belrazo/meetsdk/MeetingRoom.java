// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The video component of a session (meet.session.MeetSessionCore.joinVideo hands one out).
package com.belrazo.meetsdk;

public interface MeetingRoom {

    /** Events of the video room; the stand-in raises none. */
    interface MeetingRoomListener {
    }
}
