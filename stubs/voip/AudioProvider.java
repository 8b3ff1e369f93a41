// Stand-in for the audio/video meeting engine (VoIP component), a native SDK no registry serves.
// There is no audio engine: joining succeeds, mute states are kept per roster id (and reported to the
// roster listener; muting all mutes each other participant of the session), quitting tells the left listener.
package voip;

import android.content.Context;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.NetworkQualityMonitor;

import java.util.HashMap;
import java.util.Map;

import app.callback.LiveSessionInteractor;
import meet.session.SessionCallbacks;
import meeting.sdk.BinderSdk;

public class AudioProvider implements NetworkQualityMonitor, SessionCallbacks {

    private final Map<String, MeetingParticipant.VideoState> statuses = new HashMap<>();
    private AudioListeners.LeftListener leftListener;
    private AudioListeners.RosterListener rosterListener;
    private boolean allMuted;
    private LiveSessionInteractor session;

    public AudioProvider(Context context) {
    }

    public void initialize(BinderSdk sdk, LiveSessionInteractor session) {
        this.session = session;
    }

    public void setLeftListener(AudioListeners.LeftListener listener) {
        leftListener = listener;
    }

    public void setRosterListener(AudioListeners.RosterListener listener) {
        rosterListener = listener;
    }

    public void join(AudioListeners.AudioConfig config, NetworkQualityMonitor.NetworkQualityListener qualityListener, Callback<Void> callback) {
        allMuted = config != null && config.muted;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public long getLocalSsrc() {
        return 0;
    }

    public MeetingParticipant.VideoState getVoipStatus(String rosterId) {
        MeetingParticipant.VideoState status = statuses.get(rosterId);
        if (status != null) {
            return status;
        }
        return allMuted ? MeetingParticipant.VideoState.Mute : MeetingParticipant.VideoState.Unmute;
    }

    public void muteAll(Callback<Boolean> callback) {
        for (MeetingParticipant participant : session.getParticipants()) {
            if (!participant.isMyself()) {
                statuses.put(participant.getParticipantId(), MeetingParticipant.VideoState.Mute);
                reportRoster(participant.getParticipantId(), true);
            }
        }
        if (callback != null) {
            callback.onCompleted(true);
        }
    }

    public void mutePeer(String rosterId, Callback<Boolean> callback) {
        statuses.put(rosterId, MeetingParticipant.VideoState.Mute);
        reportRoster(rosterId, true);
        if (callback != null) {
            callback.onCompleted(true);
        }
    }

    public void unmutePeer(String rosterId, Callback<Boolean> callback) {
        statuses.put(rosterId, MeetingParticipant.VideoState.Unmute);
        reportRoster(rosterId, false);
        if (callback != null) {
            callback.onCompleted(true);
        }
    }

    /** The conference tells its roster listener about a participant whose mute state changed. */
    private void reportRoster(String rosterId, boolean muted) {
        if (rosterListener != null) {
            AudioRoster roster = new AudioRoster();
            roster.rosterId = rosterId;
            roster.isMuted = muted;
            rosterListener.onVoipRostersUpdated(java.util.Collections.singletonList(roster));
        }
    }

    public void sendDtmf(char code, Callback<Boolean> callback) {
        if (callback != null) {
            callback.onCompleted(true);
        }
    }

    public void quit(Callback<Void> callback) {
        if (leftListener != null) {
            leftListener.onVoipLeft(this);
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void release() {
        statuses.clear();
        leftListener = null;
        rosterListener = null;
    }

    @Override
    public void onSessionStarted() {
    }

    @Override
    public void onSessionStopped() {
        release();
    }

    @Override
    public void onSessionFailed() {
    }
}
