/*
 * Base adapter for roster participants that subclasses complete by supplying refresh.
 * compareParticipants ranks the local user first, then hosts, then presenters, then by name, and
 * PARTICIPANT_ORDER wraps it as a Comparator. findById looks up a participant by ssrc, and
 * getStateIcon picks a status icon from the participant's VoIP or telephony state.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;

import com.belrazo.binder.ui.common.ArrayListAdapter;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.mepsdk.R;
import app.binder.model.RosterParticipant;

import java.util.Comparator;

public abstract class ParticipantListAdapter extends ArrayListAdapter<RosterParticipant> {
    public boolean enabled;

    /**
     * A negative result places o1 before o2.
     */
    private static Comparator<RosterParticipant> PARTICIPANT_ORDER = new Comparator<RosterParticipant>() {
        @Override
        public int compare(RosterParticipant o1, RosterParticipant o2) {
            return compareParticipants(o1, o2);
        }
    };

    static int compareParticipants(RosterParticipant o1, RosterParticipant o2) {
        // Each tier decides only when exactly one side has the flag; when both or neither do, the
        // next tier is tried. Example: two hosts, one of them a presenter, tie at the host tier
        // and split at the presenter tier, so the presenter comes first.
        if ( o1.isMyself() && !o2.isMyself()) {
            return -1;
        } else if( !o1.isMyself() && o2.isMyself()) {
            return 1;
        }

        if (o1.isHost() && !o2.isHost()) {
            return -1;
        } else if (!o1.isHost() && o2.isHost()) {
            return 1;
        }

        if (o1.isPresenter() && !o2.isPresenter()) {
            return -1;
        } else if (!o1.isPresenter() && o2.isPresenter()) {
            return 1;
        }
        String name1 = o1.getName();
        String name2 = o2.getName();
        // Null names rank after non-null names; two null names rank equal.
        if (name1 != null && name2 != null) {
            // String.compareTo is case-sensitive, so "Bob" sorts before "alice" because uppercase
            // letters come first.
            return name1.compareTo(name2);
        } else if (name1 != null) {
            return -1;
        } else if (name2 != null) {
            return 1;
        }
        return 0;
    }

    /**
     * Find the participant with the given ssrc value
     */
    public RosterParticipant findById(long ssrc) {
        // Linear scan that skips null items and returns the first match, or null when no
        // participant has that ssrc.
        int count = super.getCount();
        for (int i = 0; i < count; i++) {
            RosterParticipant participant = super.getItem(i);
            if (participant != null && ssrc == participant.getSsrc()) {
                return participant;
            }
        }
        return null;
    }

    public ParticipantListAdapter(Context context) {
        super(context);
    }

    public abstract void refresh();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected int getStateIcon(RosterParticipant p, boolean canAudioControl) {
        if (p.isInVoipChannel()) {
            // For VoIP participants the audio icon is chosen from getVideoState; any state other
            // than Mute or Unmute falls through to -1.
            if (p.getVideoState() == MeetingParticipant.VideoState.Mute) {
                return R.drawable.audio_state_muted;
            } else if (p.getVideoState() == MeetingParticipant.VideoState.Unmute) {
                return R.drawable.audio_state_unmuted;
            }
        } else if (p.isInTelephonySession()) {
            if (p.isTelephonyMuted() ) {
                return R.drawable.phone_state_muted;
            } else {
                return R.drawable.phone_state_unmuted;
            }
        }

        // -1 means no icon applies, either because the participant is in neither VoIP nor
        // telephony or because the VoIP state is unmatched.
        return -1;
    }
}
