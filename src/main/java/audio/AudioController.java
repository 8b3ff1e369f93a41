package audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the meet's audio to the loudspeaker or back to the earpiece
 * (LiveMeetManager.getAudioRouteManager(), used by MeetSessionImpl.turnOnSpeaker).
 */
public class AudioController {

    private final AudioManager audioManager;

    private final boolean speaker;
    private final boolean hasTelephony;

    public AudioController(Context context) {
        this(context, false, false);
    }

    /** speaker: play through the loudspeaker; hasTelephony: the device can place calls (voice stream available). */
    public AudioController(Context context, boolean speaker, boolean hasTelephony) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.speaker = speaker;
        this.hasTelephony = hasTelephony;
    }

    /** Takes the audio focus for a short recording/playback; false when it is not granted. */
    public boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager == null) {
            return false;
        }
        int stream = hasTelephony && !speaker ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        return audioManager.requestAudioFocus(listener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }

    public void setSpeakerOn(boolean on) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }
}
