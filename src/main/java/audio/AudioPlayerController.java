package audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

/**
 * The one audio player of the app (voice messages, audio files): a MediaPlayer that plays one file
 * at a time and reports progress, completion and stop to the listener of the current playback.
 */
public class AudioPlayerController {

    public interface AudioPlayerListener {
        void onProgress(float positionMs, float durationMs);

        void onCompletion();

        void onStopped();
    }

    private static final String TAG = "AudioPlayerController";
    private static final long PROGRESS_INTERVAL_MS = 200;
    private static AudioPlayerController instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private AudioPlayerListener listener;
    private boolean ready;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && ready && mediaPlayer.isPlaying()) {
                if (listener != null) {
                    listener.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private AudioPlayerController() {
    }

    public static synchronized AudioPlayerController getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayerController();
        }
        return instance;
    }

    public void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }

    /** Stops what plays now and starts the file at path. */
    public void play(String path) {
        stop();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(mp -> {
                ready = true;
                mp.start();
                handler.post(progressTask);
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                handler.removeCallbacks(progressTask);
                if (listener != null) {
                    listener.onCompletion();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "play(), path={}", path, e);
            release();
        }
    }

    public void pause() {
        if (mediaPlayer != null && ready && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressTask);
        }
    }

    /** Ends the playback; the listener hears onStopped. */
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        handler.removeCallbacks(progressTask);
        if (ready) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        ready = false;
        if (listener != null) {
            listener.onStopped();
        }
    }

    public void release() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ready = false;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && ready && mediaPlayer.isPlaying();
    }

    public boolean isReady() {
        return mediaPlayer != null && ready;
    }
}
