/*
 * Presents a UserBinder as a read-only meet. The constructor copies most fields out of the binder
 * once, while tags, password, members, the UC flag and the waiting-room state are read from the
 * held binder on each call. Parcelling writes only the binder's id and object id, and CREATOR
 * rebuilds a meet from a new UserBinder holding just those two values. Equality and hash code
 * follow the held binder, while contentEquals compares only the database id. getMeetDetail returns
 * an editor whose updates hand back new MeetImpl instances instead of changing this one.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.impl.DataMapper;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetDetail;
import com.belrazo.util.Log;

import app.binder.model.KeyValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.deeplink.MeetUtils;

import app.util.BinderUtil2;

public class MeetImpl implements Meet {

    private final String meetId;
    private final String topic;
    private final User host;
    private final boolean inProgress;
    private final long startTime;
    private final long endTime;
    private final long scheduleStartTime;
    private final long scheduleEndTime;
    private final String meetRecordingUrl, meetRecordingName;
    private final boolean accepted;
    private final boolean recurrent;
    private final String agenda;
    private final String meetUrl;
    private final boolean missed;
    private long dbId;
    private final boolean passwordMeet;
    private final boolean privateMeet;

    private final UserBinder userBinder;

    /**
     * Reads the id and then the object id, in the same order writeToParcel writes them; every
     * other field of the rebuilt meet comes from whatever a UserBinder with only those two values
     * set returns.
     */
    public static final Parcelable.Creator<MeetImpl> CREATOR =
            new Parcelable.Creator<MeetImpl>() {
                @Override
                public MeetImpl createFromParcel(Parcel source) {
                    String id = source.readString();
                    String objectId = source.readString();
                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(id);
                    userBinder.setObjectId(objectId);
                    return new MeetImpl(userBinder);
                }

                @Override
                public MeetImpl[] newArray(int size) {
                    return new MeetImpl[size];
                }
            };

    /**
     * The host is taken from the owner of userBinder.getBinder(), so the binder must already be
     * attached; recording URL and name stay null when there is no recording resource.
     */
    public MeetImpl(UserBinder userBinder) {
        this.dbId = userBinder.getDbId();
        this.meetId = userBinder.getMeetId();
        this.topic = userBinder.getName();
        this.host = new UserImpl(userBinder.getBinder().getOwner());
        this.inProgress = userBinder.isInProgress();
        this.startTime = userBinder.getStartTime();
        this.endTime = userBinder.getEndTime();
        this.scheduleStartTime = userBinder.getScheduleStartTime();
        this.scheduleEndTime = userBinder.getScheduleEndTime();
        ResourceEntity resourceEntity = userBinder.getRecordingResource();
        this.meetRecordingUrl = resourceEntity != null ? resourceEntity.getUrl() : null;
        this.meetRecordingName = resourceEntity != null ? resourceEntity.getName() : null;
        this.recurrent = userBinder.isRecurrent();
        // A meet counts as accepted whenever its binder is not a channel binder.
        this.accepted = !BinderUtil2.isChannelBinder(userBinder);
        this.agenda = userBinder.getAgenda();
        this.meetUrl = userBinder.getMeetUrl();
        // Missed is fixed at construction; a later change to the binder's status is not reflected.
        this.missed = isMissedMeet(userBinder);
        this.passwordMeet = userBinder.isPasswordMeet();
        this.privateMeet = userBinder.isPrivateMeet();
        this.userBinder = userBinder;
    }

    private boolean isMissedMeet(UserBinder userBinder) {
        // Both conditions must hold: status 0 with relation 10 gives true, while status 1 with
        // relation 10 gives false.
        return userBinder.getStatus() == 0 && userBinder.getMeetRelation() == 10;
    }

    @Override
    public boolean contentEquals(Meet meet) {
        // Only another MeetImpl with the same dbId matches; null or any other Meet type yields
        // false, even when the two share a binder.
        if (meet instanceof MeetImpl) {
            MeetImpl impl = (MeetImpl) meet;
            return this.dbId == impl.dbId;
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The getClass check above already guarantees a MeetImpl; equality then delegates to
        // UserBinder.equals, which matches the hash code that is built from the same binder.
        if (o instanceof MeetImpl) {
            MeetImpl that = (MeetImpl) o;
            return userBinder.equals(that.userBinder);
        }
        return false;
    }

    @Override
    public Map<String, String> getTags() {
        Log.i("Meet", "getTags() called.");
        Map<String, String> tags = new HashMap<>();
        // Each tag named "API_host_video_on" becomes the key "host_video_on", and names without
        // the prefix are kept as they are. Tags with a null name or value are skipped. A later tag
        // overwrites an earlier one with the same stripped key, so "API_x" and "x" collide. A
        // NullPointerException from one entry is logged, and the loop moves on to the next entry.
        for (KeyValue keyValue : userBinder.getTags()) {
            try {
                String name = keyValue.getName();
                // strip the "API_" prefix
                if (name != null && name.startsWith("API_"))
                    name = name.substring(name.indexOf("API_") + 4);
                String value = keyValue.getValue();
                if (name != null && value != null)
                    tags.put(name, value);
            } catch (NullPointerException e) {
                Log.e("Meet", e.toString());
            }
        }
        return tags;
    }

    /**
     * Returns true only for a tag named exactly "API_host_video_on" whose value is the string "1";
     * values such as "true" or "0" give false.
     */
    public boolean hasHostVideoOn() {
        for (KeyValue keyValue : userBinder.getTags()) {
            if ("API_host_video_on".equals(keyValue.getName())) {
                if (keyValue.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasMuteParticipantOn() {
        // Unlike the other two flag checks, this one tolerates a null tag list and null entries;
        // it still needs the value to equal "1".
        List<KeyValue> keyValueList = userBinder.getTags();
        if (keyValueList != null) {
            for (KeyValue keyValue : keyValueList) {
                if (keyValue != null && "API_mute_participants_upon_entry".equals(keyValue.getName())) {
                    if (keyValue.getValue().equals("1")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean hasParticipantVideoOn() {
        // Uses the same rule as the other flag checks: the exact name "API_participant_video_on"
        // with the value "1".
        for (KeyValue keyValue : userBinder.getTags()) {
            if ("API_participant_video_on".equals(keyValue.getName())) {
                if (keyValue.getValue().equals("1")) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two strings are written, in the order CREATOR reads them back.
        dest.writeString(userBinder.getId());
        dest.writeString(userBinder.getObjectId());
    }

    @Override
    public String getAgenda() {
        return agenda;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public User getHost() {
        return host;
    }

    @Override
    public String getID() {
        return meetId;
    }

    @Override
    public MeetDetail getMeetDetail() {
        // Each call makes a new detail with its own pair of interactors, which only that detail's
        // cleanup releases.
        return new MeetDetailImpl(this);
    }

    @Override
    public String getMeetRecordingName() {
        return meetRecordingName;
    }

    @Override
    public String getMeetRecordingUrl() {
        return meetRecordingUrl;
    }

    @Override
    public String getMeetUrl() {
        return meetUrl;
    }

    @Override
    public List<User> getMembers() {
        // Members are mapped from the held binder on every call, never cached.
        return DataMapper.getMembersFromUserBinder(getUserBinder());
    }

    @Override
    public String getPassword() {
        return userBinder == null ? null : userBinder.getPassword();
    }

    @Override
    public long getScheduleEndTime() {
        return scheduleEndTime;
    }

    @Override
    public long getScheduleStartTime() {
        return scheduleStartTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    @Override
    public boolean hasPassword() {
        // Answers from MeetUtils.canEditBinder on the held binder, not from getPassword or the
        // passwordMeet flag.
        return userBinder == null ? false : MeetUtils.canEditBinder(userBinder);
    }

    @Override
    public int hashCode() {
        // The hash is taken from the held binder, matching equals.
        return Objects.hash(userBinder);
    }

    @Override
    public boolean isAccepted() {
        return accepted;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    @Override
    public boolean isMissed() {
        return missed;
    }

    public boolean isPasswordMeet() {
        return passwordMeet;
    }

    public boolean isPrivateMeet() {
        return privateMeet;
    }

    @Override
    public boolean isRecurrentMeet() {
        return recurrent;
    }

    @Override
    public boolean isUCMeet() {
        return getUserBinder().isUCMeet();
    }

    public boolean isWaitingRoomEnabled() {
        // Read from the binder on each call, unlike passwordMeet and privateMeet, which are
        // captured at construction.
        return userBinder.isWaitingRoomEnabled();
    }
}
