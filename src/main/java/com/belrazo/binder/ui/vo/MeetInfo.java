package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

/**
 * Settings of a meet being scheduled or edited. Callers name some settings in more than one way;
 * each such setting is kept once: time zone (timezone / timeZone / timeZoneId), repeat rule
 * (repeatRule / rrule / recurrenceRule), password protection (password / passwordEnabled /
 * passwordProtected), waiting room, host and participant video, muting participants on entry,
 * recording and reminder.
 */
public class MeetInfo implements Serializable {

    private String topic;
    private String agenda;
    private Date startTime;
    private Date endTime;
    private String timeZoneId;
    private String repeatRule;
    private String exdate;
    private long repeatEnd;
    private boolean privateMeet;
    private boolean waitingRoom;
    private boolean passwordProtected;
    private String password;
    private boolean hostVideoOn;
    private boolean participantVideoOn;
    private boolean muteParticipantsUponEntry;
    private long reminderInterval;
    private long remindMeOffset;
    private boolean autoRecord;
    private boolean addToCalendar;
    private boolean scheduled;
    private boolean online;
    private boolean notifyOnChange;
    private boolean allowEditing;
    private boolean allowJoinBefore;
    private boolean chatEnabled;
    private transient Object host;

    public MeetInfo() {
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAgenda() {
        return agenda;
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getStartDate() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    // time zone

    public String getTimezone() {
        return timeZoneId;
    }

    public String getTimeZone() {
        return timeZoneId;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimezone(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setTimeZone(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    /**
     * Display name of the time zone, or of the device's zone when none is set.
     */
    public String getTimeZoneName() {
        TimeZone tz = TextUtils.isEmpty(timeZoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        return tz.getDisplayName();
    }

    // repeat

    public String getRepeatRule() {
        return repeatRule;
    }

    public String getRrule() {
        return repeatRule;
    }

    public String getRecurrenceRule() {
        return repeatRule;
    }

    public void setRepeatRule(String repeatRule) {
        this.repeatRule = repeatRule;
    }

    public void setRrule(String rrule) {
        this.repeatRule = rrule;
    }

    public String getExdate() {
        return exdate;
    }

    public void setExdate(String exdate) {
        this.exdate = exdate;
    }

    public long getRepeatEnd() {
        return repeatEnd;
    }

    // privacy, waiting room, password

    public boolean isPrivate() {
        return privateMeet;
    }

    public void setPrivate(boolean privateMeet) {
        this.privateMeet = privateMeet;
    }

    public boolean isWaitingRoom() {
        return waitingRoom;
    }

    public boolean isWaitingRoomEnabled() {
        return waitingRoom;
    }

    public void setWaitingRoom(boolean waitingRoom) {
        this.waitingRoom = waitingRoom;
    }

    public void setWaitingRoomEnabled(boolean waitingRoom) {
        this.waitingRoom = waitingRoom;
    }

    public boolean isPassword() {
        return passwordProtected;
    }

    public boolean isPasswordEnabled() {
        return passwordProtected;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public void setPassword(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public void setPasswordEnabled(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public String getPassword() {
        return password;
    }

    // audio and video

    public boolean isHostVideoOn() {
        return hostVideoOn;
    }

    public void setHostVideoOn(boolean on) {
        this.hostVideoOn = on;
    }

    public void setHostVideo(boolean on) {
        this.hostVideoOn = on;
    }

    public boolean isParticipantVideoOn() {
        return participantVideoOn;
    }

    public boolean isAttendeeVideo() {
        return participantVideoOn;
    }

    public void setParticipantVideoOn(boolean on) {
        this.participantVideoOn = on;
    }

    public void setParticipantVideo(boolean on) {
        this.participantVideoOn = on;
    }

    public boolean isMuteParticipantsUponEntry() {
        return muteParticipantsUponEntry;
    }

    public void setMuteParticipantsUponEntry(boolean mute) {
        this.muteParticipantsUponEntry = mute;
    }

    public void setMuteParticipant(boolean mute) {
        this.muteParticipantsUponEntry = mute;
    }

    public void setMuteParticipantsOn(boolean mute) {
        this.muteParticipantsUponEntry = mute;
    }

    // reminders

    public long getReminderInterval() {
        return reminderInterval;
    }

    public void setReminderInterval(long reminderInterval) {
        this.reminderInterval = reminderInterval;
    }

    public boolean isReminderEnabled() {
        return reminderInterval != 0;
    }

    public long getRemindMeOffset() {
        return remindMeOffset;
    }

    public long getReminder() {
        return remindMeOffset;
    }

    public void setRemindMeOffset(long remindMeOffset) {
        this.remindMeOffset = remindMeOffset;
    }

    // other options

    public boolean isAutoRecording() {
        return autoRecord;
    }

    public boolean isRecordingEnabled() {
        return autoRecord;
    }

    public void setAutoRecord(boolean autoRecord) {
        this.autoRecord = autoRecord;
    }

    public void setAddToCalendar(boolean addToCalendar) {
        this.addToCalendar = addToCalendar;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isNotifyMembers() {
        return notifyOnChange;
    }

    public void setNotifyOnChange(boolean notify) {
        this.notifyOnChange = notify;
    }

    public void setAllowEditing(boolean allowEditing) {
        this.allowEditing = allowEditing;
    }

    public boolean isAllowJoinBefore() {
        return allowJoinBefore;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public void setHost(Object host) {
        this.host = host;
    }

    /**
     * Puts the times in order: an end before the start becomes the start.
     */
    public void validate() {
        if (startTime != null && endTime != null && endTime.before(startTime)) {
            endTime = new Date(startTime.getTime());
        }
    }
}
