package com.belrazo.sdk.meet.controller;

import android.graphics.Color;

import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatConfigHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain mutable set of feature switches for a meet session, handed over through
 * MeetSessionController.setMeetSessionConfig. Setters only store values. Nothing checks one flag
 * against another, so a combination such as auto recording with recording disabled is kept as
 * given.
 */
public class MeetSessionConfig {
    /**
     * Most features start enabled. Auto join VoIP, joining muted, and unmute by host or presenter
     * start disabled, as do auto video, auto recording, location and auto location sharing.
     */
    private boolean mTelephonyEnabled = true;
    private boolean mVoIPEnabled = true;
    private boolean mAutoJoinVoIPEnabled = false;
    private boolean mAttendeeJoinVoIPMutedEnabled = false;
    private boolean mUnmuteByAttendeeEnabled = true;
    private boolean mUnmuteByHostEnabled = false;
    private boolean mUnmuteByPresenterEnabled = false;
    private boolean mVideoEnabled = true;
    private boolean mActivateCameraByAttendeeEnabled = true;
    private boolean mAutoStartVideoEnabled = false;

    private boolean mRecordingEnabled = true;
    private boolean mAutoRecordingEnabled = false;
    private boolean mInviteParticipantEnabled = true;
    private boolean mSaveMeetFilesEnabled = true;
    private boolean mClipMeetScreenEnabled = true;
    private boolean mAddFileEnabled = true;
    private boolean mMeetIDEnabled = true;
    private boolean mMeetLinkEnabled = true;
    private boolean mMinimizeViewEnabled = true;
    private boolean mProximityMonitoringEnabled = true;
    /**
     * Color.rgb sets alpha to 0xFF, so the default is the opaque ARGB value 0xFF999999. As a
     * signed int that is -6710887.
     */
    private int mMeetBackgroundColor = Color.rgb(0x99, 0x99, 0x99);
    private boolean mAutoShareHostLocation = false;
    private boolean mLocationEnabled = false;
    private boolean mAnnotationEnabled = true;
    /**
     * -1 is returned until setAnnotationToolsConfig is called. The setter stores any int without a
     * range check.
     */
    private int mAnnotationToolsConfig = -1;
    private boolean mChatEnabled = true;
    /**
     * Null until setExtraAddFileEntries is called. Callers of the getter must handle null.
     */
    private List<ChatConfig.AddFileEntry> mExtraAddFileEntries;

    /**
     * Set Map type.
     *
     * @param mapType The map type.
     */
    public void setMapType(ChatConfig.MapType mapType) {
        // The map type is not kept in this object; it is passed to a new ChatConfigHelper. It
        // therefore has no getter here and does not appear in toString.
        ChatConfigHelper helper = new ChatConfigHelper();
        helper.setMapType(mapType);
    }

    public int getAnnotationToolsConfig() {
        return mAnnotationToolsConfig;
    }

    public List<ChatConfig.AddFileEntry> getExtraAddFileEntries() {
        return mExtraAddFileEntries;
    }

    public int getMeetBackgroundColor() {
        return mMeetBackgroundColor;
    }

    public boolean isActivateCameraByAttendeeEnabled() {
        return mActivateCameraByAttendeeEnabled;
    }

    public boolean isAddFileEnabled() {
        return mAddFileEnabled;
    }

    public boolean isAnnotationEnabled() {
        return mAnnotationEnabled;
    }

    public boolean isAttendeeJoinVoIPMutedEnabled() {
        return mAttendeeJoinVoIPMutedEnabled;
    }

    public boolean isAutoJoinVoIPEnabled() {
        return mAutoJoinVoIPEnabled;
    }

    public boolean isAutoRecordingEnabled() {
        return mAutoRecordingEnabled;
    }

    public boolean isAutoShareHostLocation() {
        return mAutoShareHostLocation;
    }

    public boolean isAutoStartVideoEnabled() {
        return mAutoStartVideoEnabled;
    }

    public boolean isChatEnabled() {
        return mChatEnabled;
    }

    public boolean isClipMeetScreenEnabled() {
        return mClipMeetScreenEnabled;
    }

    public boolean isInviteParticipantEnabled() {
        return mInviteParticipantEnabled;
    }

    public boolean isLocationEnabled() {
        return mLocationEnabled;
    }

    public boolean isMeetIDEnabled() {
        return mMeetIDEnabled;
    }

    public boolean isMeetLinkEnabled() {
        return mMeetLinkEnabled;
    }

    public boolean isMinimizeViewEnabled() {
        return mMinimizeViewEnabled;
    }

    public boolean isProximityMonitoringEnabled() {
        return mProximityMonitoringEnabled;
    }

    public boolean isRecordingEnabled() {
        return mRecordingEnabled;
    }

    public boolean isSaveMeetFilesEnabled() {
        return mSaveMeetFilesEnabled;
    }

    public boolean isTelephonyEnabled() {
        return mTelephonyEnabled;
    }

    public boolean isUnmuteByAttendeeEnabled() {
        return mUnmuteByAttendeeEnabled;
    }

    public boolean isUnmuteByHostEnabled() {
        return mUnmuteByHostEnabled;
    }

    public boolean isUnmuteByPresenterEnabled() {
        return mUnmuteByPresenterEnabled;
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    public boolean isVoIPEnabled() {
        return mVoIPEnabled;
    }

    /**
     * Set whether activate camera by attendee
     *
     * @param activateCameraByAttendeeEnabled true to enable, false otherwise
     */
    public void setActivateCameraByAttendeeEnabled(boolean activateCameraByAttendeeEnabled) {
        mActivateCameraByAttendeeEnabled = activateCameraByAttendeeEnabled;
    }

    /**
     * Set whether add more files is enabled in meet.
     *
     * @param enabled true to enable, false otherwise
     */
    public void setAddFileEnabled(boolean enabled) {
        mAddFileEnabled = enabled;
    }

    /**
     * Set whether annotation is enabled in meet
     *
     * @param annotationEnabled true to enable, false otherwise
     */
    public void setAnnotationEnabled(boolean annotationEnabled) {
        mAnnotationEnabled = annotationEnabled;
    }

    /**
     * Set annotation tools config.
     *
     * @param config config.
     */
    public void setAnnotationToolsConfig(int config) {
        mAnnotationToolsConfig = config;
    }

    /**
     * Set whether mute the audio when attendee join vo IP
     *
     * @param enabled true to mute, false otherwise
     */
    public void setAttendeeJoinVoIPMutedEnabled(boolean enabled) {
        mAttendeeJoinVoIPMutedEnabled = enabled;
    }

    /**
     * Set whether auto join voip .
     *
     * @param enabled automatically join voip.
     */
    public void setAutoJoinVoIPEnabled(boolean enabled) {
        mAutoJoinVoIPEnabled = enabled;
    }

    /**
     * Set whether auto start record.
     *
     * @param enabled automatically start recording.
     */
    public void setAutoRecordingEnabled(boolean enabled) {
        mAutoRecordingEnabled = enabled;
    }

    /**
     * Set whether auto share current location to attendee.
     *
     * @param enabled automatically share location
     */
    public void setAutoShareHostLocation(boolean enabled) {
        mAutoShareHostLocation = enabled;
    }

    /**
     * Set whether auto start video.
     *
     * @param enabled automatically start video.
     */
    public void setAutoStartVideoEnabled(boolean enabled) {
        mAutoStartVideoEnabled = enabled;
    }

    /**
     * Set whether chat in meet is enabled.
     *
     * @param enabled the chat enabled flag.
     */
    public void setChatEnabled(boolean enabled) {
        mChatEnabled = enabled;
    }

    /**
     * Set clip meet screen enabled.
     *
     * @param enabled the clip frame enabled flag.
     */
    public void setClipMeetScreenEnabled(boolean enabled) {
        mClipMeetScreenEnabled = enabled;
    }

    /**
     * Set extra add file entries.
     *
     * @param extraAddFileEntries extra add file entries if the add file feature is enabled.
     */
    public void setExtraAddFileEntries(ArrayList<ChatConfig.AddFileEntry> extraAddFileEntries) {
        // Stores the caller's list reference, not a copy. Later changes to that list show through
        // getExtraAddFileEntries.
        mExtraAddFileEntries = extraAddFileEntries;
    }

    /**
     * Set invitation enabled in meet
     *
     * @param enabled true to enable, false otherwise
     */
    public void setInviteParticipantEnabled(boolean enabled) {
        mInviteParticipantEnabled = enabled;
    }

    /**
     * Set location enabled.
     *
     * @param enabled the flag of location enabled.
     */
    public void setLocationEnabled(boolean enabled) {
        mLocationEnabled = enabled;
    }

    /**
     * Set meet background color
     *
     * @param color background color
     */
    public void setMeetBackgroundColor(int color) {
        // Takes a packed ARGB int, such as one built with Color.rgb or Color.argb. An alpha of 0
        // gives a fully transparent background.
        mMeetBackgroundColor = color;
    }

    /**
     * Set whether display meetID in meet
     *
     * @param enabled true to enable, false otherwise
     */
    public void setMeetIDEnabled(boolean enabled) {
        mMeetIDEnabled = enabled;
    }

    /**
     * Set whether the meet link is enabled in meet
     *
     * @param enabled true to enable, false otherwise
     */
    public void setMeetLinkEnabled(boolean enabled) {
        mMeetLinkEnabled = enabled;
    }

    /**
     * Set whether minimize meet view is enabled in meet
     *
     * @param enabled true to enable, false otherwise
     */
    public void setMinimizeViewEnabled(boolean enabled) {
        mMinimizeViewEnabled = enabled;
    }


    /**
     * Set proximity monitoring enabled.
     *
     * @param enabled The flag of proximity monitoring.
     */
    public void setProximityMonitoringEnabled(boolean enabled) {
        mProximityMonitoringEnabled = enabled;
    }

    /**
     * Set whether record session enabled in meet
     *
     * @param enabled true to enable, false otherwise
     */
    public void setRecordingEnabled(boolean enabled) {
        mRecordingEnabled = enabled;
    }

    /**
     * Set whether save meet session files enabled.
     *
     * @param enabled enable save meet session files if it's true, otherwise not.
     */
    public void setSaveMeetFilesEnabled(boolean enabled) {
        mSaveMeetFilesEnabled = enabled;
    }

    /**
     * Set whether enable telephony/call.
     *
     * @param telephonyEnabled the telephony param.
     */
    public void setTelephonyEnabled(boolean telephonyEnabled) {
        this.mTelephonyEnabled = telephonyEnabled;
    }

    /**
     * Set whether unmute for attendee is enabled in meet
     *
     * @param enabled true to enable, false otherwise
     */
    public void setUnmuteByAttendeeEnabled(boolean enabled) {
        mUnmuteByAttendeeEnabled = enabled;
    }

    /**
     * Set whether unmute for host is enabled in meet
     *
     * @param enabled true to enable, false otherwise
     */
    public void setUnmuteByHostEnabled(boolean enabled) {
        mUnmuteByHostEnabled = enabled;
    }

    /**
     * Set whether unmute for presenter is enabled in meet
     *
     * @param enabled true to enable, false otherwise
     */
    public void setUnmuteByPresenterEnabled(boolean enabled) {
        mUnmuteByPresenterEnabled = enabled;
    }

    /**
     * Set whether video is enabled in meet
     *
     * @param enabled true to enable, false otherwise
     */
    public void setVideoEnabled(boolean enabled) {
        mVideoEnabled = enabled;
    }

    /**
     * Set whether VoIP is enabled in meet
     *
     * @param enabled true to enable, false otherwise
     */
    public void setVoIPEnabled(boolean enabled) {
        mVoIPEnabled = enabled;
    }

    @Override
    public String toString() {
        return "MeetSessionConfig{" +
                "mTelephonyEnabled=" + mTelephonyEnabled +
                ", mVoIPEnabled=" + mVoIPEnabled +
                ", mAutoJoinVoIPEnabled=" + mAutoJoinVoIPEnabled +
                ", mAttendeeJoinVoIPMutedEnabled=" + mAttendeeJoinVoIPMutedEnabled +
                ", mUnmuteByAttendeeEnabled=" + mUnmuteByAttendeeEnabled +
                ", mUnmuteByHostEnabled=" + mUnmuteByHostEnabled +
                ", mUnmuteByPresenterEnabled=" + mUnmuteByPresenterEnabled +
                ", mVideoEnabled=" + mVideoEnabled +
                ", mActivateCameraByAttendeeEnabled=" + mActivateCameraByAttendeeEnabled +
                ", mRecordingEnabled=" + mRecordingEnabled +
                ", mAutoRecordingEnabled=" + mAutoRecordingEnabled +
                ", mInviteParticipantEnabled=" + mInviteParticipantEnabled +
                ", mSaveMeetFilesEnabled=" + mSaveMeetFilesEnabled +
                ", mMeetIDEnabled=" + mMeetIDEnabled +
                ", mClipMeetScreenEnabled=" + mClipMeetScreenEnabled +
                ", mMinimizeViewEnabled=" + mMinimizeViewEnabled +
                ", mMeetBackgroundColor=" + mMeetBackgroundColor +
                ", mAutoStartVideoEnabled=" + mAutoStartVideoEnabled +
                ", mProximityMonitoringEnabled=" + mProximityMonitoringEnabled +
                ", mAutoShareHostLocation=" + mAutoShareHostLocation  +
                ", mAddFileEnabled=" + mAddFileEnabled +
                ", mAnnotationToolsConfig=" + mAnnotationToolsConfig +
                ", mChatEnabled=" + mChatEnabled +
                ", mMeetLinkEnabled=" + mMeetLinkEnabled  +
                '}';
    }
}
