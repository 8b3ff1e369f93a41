// Stand-in for the meeting engine's audio component (com.belrazo.audio), a native SDK no registry serves.
// A participant as the voice conference sees it.
package com.belrazo.audio;

public class AudioRoster {
    public String rosterId;
    public long ssrc;
    public boolean isMuted;
}
