// Stand-in for the audio/video meeting engine's roster entry type (engine can't be had).
package com.belrazo.meetsdk;

public interface RosterEntry {

    MeetingParticipant getRoster();

    long getCreatedTime();
}
