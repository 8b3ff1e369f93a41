/*
 * Holds one meeting participant's identity and media flags. It is built from a RosterParticipant
 * and then changed through setters for mute, block, video size and video start. isSameParticipant
 * decides by id alone whether two objects are the same person, while sameStateAs compares the
 * state itself. A caller can therefore keep a snapshot made with the copy constructor and later
 * check whether anything changed.
 */
package meeting;

import app.binder.model.RosterParticipant;

import com.belrazo.meetsdk.VideoStream;

public class Participant
{
    private String     participantId;
    private boolean    muted;
    private VideoStream.Size2 role;
    private boolean    videoStart;
    private String     name;
    private boolean    audioEnabled;
    private boolean    presenter;
    private boolean    myself;
    private boolean    blocked;

    /**
     * Only six fields come from the roster entry: videoStart is read from isBroadcast() and
     * audioEnabled from isHost(). muted and blocked start false, and role starts null, until their
     * setters run.
     */
    public Participant(RosterParticipant participant)
    {
        this.videoStart = participant.isBroadcast();
        this.name = participant.getName();
        this.audioEnabled = participant.isHost();
        this.presenter = participant.isPresenter();
        this.myself    = participant.isMyself();
        this.participantId = participant.getParticipantId();
    }

    /**
     * Matches on participant id only. A null argument, or a null id on either side, gives false,
     * so two participants that both lack an id never match here.
     */
    public boolean isSameParticipant(Participant p){
        if(p == null)
            return false;

        String id1 = getParticipantId();
        String id2 = p.getParticipantId();
        if(id1 == null || id2 == null )
            return false;

        return (id1.equals(id2));
    }

    /**
     * Unlike isSameParticipant, two null ids or two null names count as equal here. Role is
     * compared by width and height, so two distinct Size2 objects of the same size match, while
     * null against non-null does not. myself is not compared.
     */
    public boolean sameStateAs(Participant p){
        if(p == null)
            return false;

        if(participantId == null){
            if(p.getParticipantId() != null)
                return false;
        }else if(!participantId.equals(p.getParticipantId())) {
            return false;
        }

        if(name == null){
            if(p.getName() != null)
                return false;
        }else if(!name.equals(p.getName())) {
            return false;
        }

        VideoStream.Size2 s2 = p.getRole();
        if(role != null && s2 != null){
            if(role.width != s2.width || role.height != s2.height){
                return false;
            }
        }else if(role != null || s2 != null){
            return false;
        }

        if (videoStart   == p.getVideoStart()
                && blocked    == p.getBlocked()
                && muted      == p.getMuted()
                && audioEnabled == p.getAudioEnabled()
                && presenter == p.getPresenter()) {
            return true;
        }

        return false;
    }

    // Only update the audio enable and presenter values
    public void updateMediaState(RosterParticipant participant) {
        // audioEnabled is read from isHost(), as in the constructor, so a later sameStateAs
        // against an older snapshot reports a change when either value moved.
        this.audioEnabled = participant.isHost();
        this.presenter = participant.isPresenter();
    }

    /**
     * Copies all nine fields, so a copy passes sameStateAs against its source. role is assigned
     * the same Size2 reference, so later changes to that object's width or height show through
     * both participants.
     */
    public void copyFrom(Participant p)
    {
        this.videoStart = p.getVideoStart();
        this.name = p.getName();
        this.audioEnabled = p.getAudioEnabled();
        this.presenter = p.getPresenter();
        this.myself = p.getMyself();
        this.participantId = p.getParticipantId();
        this.muted = p.getMuted();
        this.blocked = p.getBlocked();
        this.role = p.getRole();
    }

    public String toString(){
        return getName()
                + ":"
                +getParticipantId()
                + " videoStart="
                + getVideoStart() + " isBlocked="
                + blocked
                + " isPresenter="
                + getPresenter();
    }

    /**
     * A null argument throws NullPointerException inside copyFrom.
     */
    public Participant(Participant p) {
        copyFrom(p);
    }

    public String getName()
    {
        return name;
    }

    public String getParticipantId()
    {
        return participantId;
    }

    /** The size of the participant's video (the "role" field holds it). */
    public VideoStream.Size2 getVideoSize()
    {
        return role;
    }

    public VideoStream.Size2 getRole()
    {
        return role;
    }

    public boolean getMuted()
    {
        return muted;
    }

    public boolean getAudioEnabled()
    {
        return audioEnabled;
    }

    public boolean getMyself()
    {
        return myself;
    }

    public boolean getPresenter()
    {
        return presenter;
    }

    public boolean getBlocked()
    {
        return blocked;
    }

    public boolean getVideoStart()
    {
        return videoStart;
    }

    public void setMuted(boolean muted)
    {
        this.muted = muted;
    }

    public void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
    }

    public void setRole(VideoStream.Size2 role)
    {
        this.role = role;
    }

    public void setVideoStart(boolean videoStart)
    {
        this.videoStart = videoStart;
    }
}
