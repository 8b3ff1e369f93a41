// Stand-in for the audio/video meeting engine (VoIP component), a native SDK no registry serves.
package voip;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.NetworkQualityMonitor;

import java.util.List;

public final class AudioListeners {

    private AudioListeners() {
    }

    public interface LeftListener {
        void onVoipLeft(NetworkQualityMonitor qualityMonitor);
    }

    public interface RosterListener {
        void onVoipRostersUpdated(List<AudioRoster> rosters);

        void onVoipRostersLeft(List<AudioRoster> rosters);
    }

    /** How to join VoIP. */
    public static class AudioConfig {
        public boolean muted;
    }
}
