package app.audio;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Watches the meet's audio route (speakerphone, wired headset, bluetooth) and tells the listeners
 * on each change.
 */
public class AudioDeviceManager {

    public interface OnStateChangedListener {
        void onAudioDeviceChanged(boolean speaker, boolean headset, boolean bluetooth);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final Set<OnStateChangedListener> listeners = new CopyOnWriteArraySet<>();
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            notifyListeners();
        }
    };

    public AudioDeviceManager(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addListener(OnStateChangedListener listener) {
        listeners.add(listener);
    }

    /** Removing the last listener stops watching; start() watches again. */
    public void removeListener(OnStateChangedListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            stop();
        }
    }

    /** Starts watching; the listeners hear the current route at once. Calling it again does nothing. */
    public void start() {
        if (!started) {
            started = true;
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
        }
        notifyListeners();
    }

    /** Stops watching; start() may be called again later. Calling it when not started does nothing. */
    public void stop() {
        if (started) {
            started = false;
            context.unregisterReceiver(receiver);
        }
    }

    private void notifyListeners() {
        boolean speaker = audioManager != null && audioManager.isSpeakerphoneOn();
        boolean headset = audioManager != null && audioManager.isWiredHeadsetOn();
        boolean bluetooth = audioManager != null && (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn());
        for (OnStateChangedListener l : listeners) {
            l.onAudioDeviceChanged(speaker, headset, bluetooth);
        }
    }
}
