package audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the meet's audio to the loudspeaker or back to the earpiece
 * (LiveMeetManager.getAudioRouteManager(), used by MeetSessionImpl.turnOnSpeaker).
 */
public class AudioController {

    private final AudioManager audioManager;

    public AudioController(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setSpeakerOn(boolean on) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }
}
