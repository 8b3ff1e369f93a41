package com.belrazo.sdk.meet.controller;

import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetSession;

/**
 * Drives one meet session. It takes a MeetSessionConfig, builds the meet fragment and lets the
 * host app react to user actions and to audio and speaker button creation. For two-factor checks,
 * the listener receives an ApiCallback of Boolean through which it reports the outcome.
 */
public interface MeetSessionController extends BaseController {

    /**
     * Set meet session feature configurations.
     *
     * @param config The meet session configuration.
     */
    void setMeetSessionConfig(MeetSessionConfig config);

    /**
     * Create the meet fragment.
     */
    Fragment createMeetFragment();

    /**
     * Switch view to normal
     *
     * @param listener switch view listener
     */
    void setSwitchToNormalViewActionListener(ActionListener<Void> listener);

    /**
     * Switch view to floating
     *
     * @param listener switch view listener
     */
    void setSwitchToFloatingViewActionListener(ActionListener<Void> listener);

    /**
     * End or leave the meet
     *
     * @param actionListener end or leave Meet listener
     */
    void setEndOrLeaveMeetActionListener(ActionListener<Void> actionListener);

    /**
     * Set invite member listener
     *
     * @param actionListener invite member listener
     */
    void setInviteMemberActionListener(ActionListener<Void> actionListener);

    /**
     * Add sharing files
     *
     * @param actionListener add file listener
     */
    void setAddSharingFilesActionListener(ActionListener<Void> actionListener);

    /**
     * 2FA
     *
     * @param actionListener add 2FA listener
     */
    void set2FAActionListener(ActionListener<ApiCallback<Boolean>> actionListener);

    /**
     * Member profile
     *
     * @param actionListener member profile listener
     */
    void setMemberProfileActionListener(ActionListener<User> actionListener);

    /**
     * More files
     *
     * @param actionListener more files listener
     */
    void setMoreFilesActionListener(ActionListener<Void> actionListener);


    /**
     * Set the callback when AudioButton is created
     *
     * @param callback callback receiving the created button
     */
    void setOnAudioButtonCreatedCallback(ApiCallback<Button> callback);

    /**
     * Set the callback when SpeakerButton is created
     *
     * @param callback callback receiving the created button
     */
    void setOnSpeakerButtonCreatedCallback(ApiCallback<Button> callback);

    /**
     * Returns the meet session this controller drives.
     */
    MeetSession getMeetSession();

}
