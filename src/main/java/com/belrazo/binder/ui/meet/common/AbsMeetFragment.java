package com.belrazo.binder.ui.meet.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.binder.model.RosterParticipant;
import app.callback.PresenceInteractor;
import app.share.ScreenInfo;
import app.util.FragmentUtils;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.RoundedShape;
import com.belrazo.binder.ui.meet.ScreenShareService;
import com.belrazo.binder.ui.meet.participant.MeetControlFragment;
import com.belrazo.meetsdk.Annotator;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import icepick.Icepick;

/**
 * Base of the live meet and call screens (MeetContainerFragment, CallFragment, CallStatusFragment).
 * It shows the meet's top bar (topic, recording, chat badge), the call panel of a one-to-one call
 * (peer, call status and duration), the container of the participant grid (MeetControlFragment)
 * and the bottom bar (mute, video, stop sharing, keypad, record (host), leave), and it is the RoundedShape view of
 * the screen's MeetPresenter. Subclasses create the presenter in onCreate and attach it in
 * onViewCreated. Message 1004 of uiHandler ticks onCallReady once a second.
 */
public abstract class AbsMeetFragment extends BaseFragment implements RoundedShape, MeetControlFragment.ControlListener {

    private static final String TAG = "AbsMeetFragment";
    private static final int MSG_CALL_TICK = 1004;
    private static final int REQUEST_SCREEN_CAPTURE = 1005;

    protected LiveMeetPresenter<RoundedShape> presenter;
    /** The peer of a call (set by the call screens). */
    protected User currentUser;
    /** When the call was connected (ms), 0 while not connected. */
    protected long callConnectTime;
    protected TextView callStatusText;
    protected TextView callDurationText;
    protected TextView hintText;
    protected View keypadButton;
    protected Handler uiHandler;
    protected boolean resumed;

    /** Saved with Icepick (AbsMeetFragment$$Icepick): the layout shown and the meet's link. */
    int mPanelId;
    String mMeetLink;

    private TextView topicText;
    private TextView recordingText;
    private TextView chatBadgeText;
    private TextView noticeBar;
    private TextView peerNameText;
    private TextView peerAvatarText;
    private View callPanel;
    private View bottomBar;
    private TextView micButton;
    private View cameraButton;
    private View stopShareButton;
    private TextView recordButton;
    private View shareScreenButton;
    private ServiceConnection screenShareConnection;
    private boolean recording;
    private ToneGenerator ringback;
    private String orgId;
    private boolean isHost;
    private boolean locked;
    private boolean hostControlsEnabled;
    private boolean audioConnected;
    private boolean audioMuted;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_CALL_TICK) {
                    onCallReady();
                }
            }
        };
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_live_meet_room);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topicText = view.findViewById(R.id.meet_topic);
        recordingText = view.findViewById(R.id.meet_recording);
        chatBadgeText = view.findViewById(R.id.meet_chat_badge);
        noticeBar = view.findViewById(R.id.meet_notice_bar);
        callPanel = view.findViewById(R.id.meet_call_panel);
        peerAvatarText = view.findViewById(R.id.meet_peer_avatar);
        peerNameText = view.findViewById(R.id.meet_peer_name);
        callStatusText = view.findViewById(R.id.meet_call_status);
        callDurationText = view.findViewById(R.id.meet_call_duration);
        hintText = view.findViewById(R.id.meet_call_hint);
        bottomBar = view.findViewById(R.id.meet_bottom_bar);
        micButton = view.findViewById(R.id.btn_meet_mic);
        cameraButton = view.findViewById(R.id.btn_meet_camera);
        stopShareButton = view.findViewById(R.id.btn_meet_stop_share);
        keypadButton = view.findViewById(R.id.btn_meet_keypad);
        recordButton = view.findViewById(R.id.btn_meet_record);
        shareScreenButton = view.findViewById(R.id.btn_meet_share_screen);
        // the system asks the user's consent to capture the screen; the share starts in onActivityResult
        shareScreenButton.setOnClickListener(v -> startActivityForResult(((MediaProjectionManager) requireContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE));

        micButton.setOnClickListener(v -> {
            if (presenter == null) {
                return;
            }
            if (!audioConnected) {
                presenter.joinAudioConf(false);
            } else if (audioMuted) {
                presenter.unmuteMyself();
            } else {
                presenter.muteMyself();
            }
        });
        cameraButton.setOnClickListener(v -> {
            if (presenter != null) {
                presenter.toggleCamera();
            }
        });
        stopShareButton.setOnClickListener(v -> {
            if (presenter != null) {
                boolean desktop = presenter.isScreenSharing();
                presenter.stopSharing(desktop);
                if (desktop) {
                    stopScreenShareService();
                }
            }
        });
        keypadButton.setOnClickListener(v -> showKeypad());
        recordButton.setOnClickListener(v -> {
            if (presenter == null) {
                return;
            }
            if (recording) {
                LiveMeetManager.getInstance().stopRecordingAndSave(null);
            } else {
                presenter.toggleRecording();
            }
        });
        view.findViewById(R.id.btn_meet_leave).setOnClickListener(v -> confirmLeave());
        cameraButton.setVisibility(presenter != null && presenter.isVideoSupported() ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(mMeetLink)) {
            setMeetUrl(mMeetLink);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        releaseRingback();
        callStatusText = null;
        callDurationText = null;
        hintText = null;
        keypadButton = null;
        super.onDestroyView();
    }

    /**
     * The user allowed the screen capture: ScreenShareService holds it (foreground, with its notification) and, once
     * bound, its projection is shared into the meeting through LiveMeetManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCREEN_CAPTURE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Context context = requireContext().getApplicationContext();
        Intent service = new Intent(context, ScreenShareService.class).putExtra("result_code", resultCode).putExtra("data", data);
        context.startService(service);
        screenShareConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Object projection = ((ScreenShareService.ScreenShareBinder) binder).getService().getMediaProjection();
                LiveMeetManager.getInstance().startScreenShare(projection, new com.belrazo.meetsdk.Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        showScreenShare();
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        stopScreenShareService();
                        showShareError(error);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(service, screenShareConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopScreenShareService() {
        Context context = requireContext().getApplicationContext();
        if (screenShareConnection != null) {
            context.unbindService(screenShareConnection);
            screenShareConnection = null;
        }
        context.stopService(new Intent(context, ScreenShareService.class));
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroy();
    }

    // ---- the screen

    protected Context getActivityContext() {
        return getActivity();
    }

    /** Closes the screen (the meet may go on: the call screens keep it open while in a call). */
    protected void closeMeetScreen() {
        finishActivity();
    }

    /** The meet is over for this screen. */
    protected void finishMeet() {
        closeMeetScreen();
    }

    protected void exitMeetScreen() {
        finishActivity();
    }

    protected void finishActivity() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Closes the screen with this result after the delay (ms), so the last call state can be read. */
    protected void finishWithResult(final int resultCode, long delayMillis) {
        Runnable finish = () -> {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.setResult(resultCode);
                activity.finish();
            }
        };
        if (uiHandler != null && delayMillis > 0) {
            uiHandler.postDelayed(finish, delayMillis);
        } else {
            finish.run();
        }
    }

    /** Shows the participant grid of the meet in place of the call panel. */
    public void showMeetControlFragment() {
        if (!isAdded()) {
            return;
        }
        if (callPanel != null) {
            callPanel.setVisibility(View.GONE);
        }
        FragmentManager fm = getRetainedChildFragmentManager();
        MeetControlFragment control = (MeetControlFragment) FragmentUtils.findFragmentById(fm, R.id.meet_control_container);
        if (control == null) {
            control = new MeetControlFragment();
            FragmentUtils.addFragmentToContainerWithArgs(fm, control, null, R.id.meet_control_container);
        }
        control.setControlListener(this);
    }

    /** Shows the call panel of a one-to-one call (peer, status, duration). */
    protected void setupCallView() {
        if (callPanel != null) {
            callPanel.setVisibility(View.VISIBLE);
        }
        if (currentUser != null && peerNameText != null && TextUtils.isEmpty(peerNameText.getText())) {
            setPeerName((currentUser.getFirstName() == null ? "" : currentUser.getFirstName() + " ")
                    + (currentUser.getLastName() == null ? "" : currentUser.getLastName()));
        }
    }

    /** Whether the call panel's status and duration views are there to update. */
    protected boolean hasMeetControlView() {
        return callStatusText != null && callDurationText != null;
    }

    /** A tick of a connected call: shows how long it runs. */
    protected void onCallReady() {
        if (callDurationText != null && callConnectTime > 0) {
            callDurationText.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - callConnectTime) / 1000));
            callDurationText.setVisibility(View.VISIBLE);
        }
    }

    /** The call's state changed (the subclasses handle the end states). */
    protected void handleCallState(CallState state) {
        if (state == null) {
            return;
        }
        switch (state) {
            case CONNECTED:
                releaseRingback();
                if (callConnectTime <= 0) {
                    callConnectTime = System.currentTimeMillis();
                }
                if (callStatusText != null) {
                    callStatusText.setVisibility(View.GONE);
                }
                if (uiHandler != null) {
                    uiHandler.removeMessages(MSG_CALL_TICK);
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CALL_TICK, MSG_CALL_TICK, 0));
                }
                break;
            case ENDED:
            case FAILED:
            case CANCELED:
            case DECLINED:
            case NO_ANSWER:
                releaseRingback();
                callConnectTime = 0;
                break;
            default:
                break;
        }
    }

    /** Plays the ringback tone while the callee's phone rings. */
    protected void startRingback() {
        if (ringback == null) {
            try {
                ringback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            } catch (RuntimeException e) {
                Log.w(TAG, "startRingback: no tone generator", e);
                return;
            }
        }
        ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    protected void releaseRingback() {
        if (ringback != null) {
            ringback.stopTone();
            ringback.release();
            ringback = null;
        }
    }

    protected void hideCoBrowsingNotice() {
        hideNoticeBar();
    }

    // ---- keypad of a call (the call screens send the digits as DTMF)

    public void onDigitEntered(String digits) {
    }

    public void onDigitPressed(int index, int digit) {
    }

    public void onAllKeysReleased() {
    }

    private void showKeypad() {
        Context context = getActivityContext();
        if (context == null) {
            return;
        }
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.meet1_enter_digits);
        new AlertDialog.Builder(context)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String digits = input.getText().toString();
                    for (int i = 0; i < digits.length(); i++) {
                        onDigitEntered(digits.substring(i, i + 1));
                    }
                    onAllKeysReleased();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmLeave() {
        Context context = getActivityContext();
        if (context == null || presenter == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(R.string.meet1_leave_confirm)
                .setPositiveButton(android.R.string.ok, (d, w) -> presenter.leaveMeet())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---- MeetControlFragment.ControlListener

    @Override
    public void onControlTap() {
        if (bottomBar != null) {
            bottomBar.setVisibility(bottomBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    // ---- RoundedShape

    private void toast(CharSequence text) {
        Context context = getActivityContext();
        if (context != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    private void toast(int resId) {
        if (isAdded()) {
            toast(getString(resId));
        }
    }

    private void showErrorMessage(int code, String message) {
        if (isAdded()) {
            toast(getString(R.string.meet1_error, code, message == null ? "" : message));
        }
    }

    @Override
    public void showError(String errorMsg) {
        toast(errorMsg);
    }

    @Override
    public void setChatBadge(int count) throws BadgeException {
        if (chatBadgeText == null) {
            throw new BadgeException("no chat badge view");
        }
        chatBadgeText.setText(String.valueOf(count));
        chatBadgeText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTopic(String topic) {
        if (topicText != null) {
            topicText.setText(topic);
        }
    }

    @Override
    public void setMeetUrl(String url) {
        mMeetLink = url;
    }

    @Override
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @Override
    public void setLayout(int layout) {
        mPanelId = layout;
        refreshState();
    }

    @Override
    public void refreshState() {
        if (presenter == null || micButton == null) {
            return;
        }
        updateMyRoster(presenter.getSelfParticipant());
        if (recordButton != null) {
            recordButton.setVisibility(presenter.isHost() ? View.VISIBLE : View.GONE);
        }
        if (shareScreenButton != null) {
            shareScreenButton.setVisibility((presenter.isHost() || presenter.isPresenter()) && !presenter.isScreenShareActive()
                    ? View.VISIBLE : View.GONE);
        }
        if (stopShareButton != null) {
            stopShareButton.setVisibility(presenter.isScreenSharing()
                    || (presenter.isFileSharing() && (presenter.isHost() || presenter.isPresenter())) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setRecordingState(MeetingSdk.RecordingState state) {
        if (recordingText != null) {
            recordingText.setVisibility(state == MeetingSdk.RecordingState.Recording ? View.VISIBLE : View.GONE);
        }
        recording = state == MeetingSdk.RecordingState.Recording;
        if (recordButton != null) {
            recordButton.setText(recording ? R.string.meet1_stop_recording : R.string.meet1_record);
        }
    }

    @Override
    public void updateHostState(boolean isHost) {
        this.isHost = isHost;
        refreshState();
    }

    @Override
    public void updateMyRoster(RosterParticipant self) {
        if (self == null || micButton == null) {
            return;
        }
        audioConnected = self.isVoipJoined() || self.getAudioState() != MeetingParticipant.AudioState.None;
        audioMuted = self.isVoipMuted() || self.getAudioState() == MeetingParticipant.AudioState.Mute;
        micButton.setText(audioMuted ? R.string.meet1_unmute : R.string.meet1_mute);
    }

    @Override
    public void updatePresenter(RosterParticipant presenter) {
        if (presenter != null && noticeBar != null && isAdded()) {
            noticeBar.setText(getString(R.string.meet1_presenter, presenter.getName()));
            noticeBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateLockState(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void setHostControlsEnabled(boolean enabled) {
        this.hostControlsEnabled = enabled;
        refreshState();
    }

    @Override
    public void onRoleChanged() {
        refreshState();
    }

    @Override
    public void onPresenterChanged() {
        refreshState();
    }

    @Override
    public void onMeetEnded() {
        finishMeet();
    }

    @Override
    public void showMeetEnded() {
        toast(R.string.meet1_meet_ended);
        finishMeet();
    }

    @Override
    public void onCallStateChanged(CallState state) {
        handleCallState(state);
    }

    @Override
    public void setPeerName(String name) {
        if (peerNameText != null) {
            peerNameText.setText(name);
        }
    }

    @Override
    public void setPeerAvatar(String avatarUrl, String initials) {
        if (peerAvatarText != null) {
            peerAvatarText.setText(initials);
        }
    }

    @Override
    public void showPresenceDialog(String name, PresenceInteractor.PresenceData presence) {
        Context context = getActivityContext();
        if (context == null || presence == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(TextUtils.isEmpty(presence.title) ? name : name + " - " + presence.title)
                .setMessage(presence.message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onParticipantJoined() {
        releaseRingback();
    }

    @Override
    public void showMultipleParticipants() {
        showMeetControlFragment();
    }

    @Override
    public void onInvitationSent() {
        toast(R.string.meet1_invitation_sent);
    }

    @Override
    public void showInviteError(int code, String message) {
        showErrorMessage(code, message);
    }

    @Override
    public void showAudioJoining() {
        if (hintText != null) {
            hintText.setText(R.string.meet1_connecting_audio);
            hintText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideAudioJoining() {
        if (hintText != null) {
            hintText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAudioError(MeetError error) {
        if (error != null) {
            showErrorMessage(error.getCode(), error.getMessage());
        }
    }

    @Override
    public void showAudioDisconnected(MeetError error) {
        toast(R.string.meet1_audio_disconnected);
    }

    @Override
    public void setAudioConnected(boolean connected) {
        audioConnected = connected;
        refreshState();
    }

    @Override
    public void setAudioReconnecting(boolean reconnecting) {
        if (reconnecting) {
            showNotice(R.string.meet1_audio_reconnecting);
        } else {
            hideNoticeBar();
        }
    }

    @Override
    public void onAudioDeviceChanged(boolean speaker, boolean headset, boolean bluetooth) {
        Log.d(TAG, "onAudioDeviceChanged: speaker={}, headset={}, bluetooth={}", speaker, headset, bluetooth);
    }

    @Override
    public void setVideoOptionsVisible(boolean visible) {
        if (cameraButton != null) {
            cameraButton.setVisibility(visible || (presenter != null && presenter.isVideoSupported()) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showVideoError(int code, String message) {
        showErrorMessage(code, message);
    }

    @Override
    public void setSharingControlsVisible(boolean visible) {
        if (stopShareButton != null) {
            stopShareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showScreenShare() {
        setSharingControlsVisible(presenter != null && presenter.isScreenSharing());
        refreshState();
    }

    @Override
    public void showFileShare() {
        refreshState();
    }

    @Override
    public void showQuaraRa() {
        refreshState();
    }

    @Override
    public void onShareStarted() {
        refreshState();
    }

    @Override
    public void onShareSessionStarted() {
        refreshState();
    }

    @Override
    public void onSharePaused() {
        showNotice(R.string.meet1_share_paused);
    }

    @Override
    public void onShareResumed() {
        hideNoticeBar();
    }

    @Override
    public void onShareFailed() {
        toast(R.string.meet1_share_failed);
    }

    @Override
    public void showShareConflict() {
        toast(R.string.meet1_share_conflict);
    }

    @Override
    public void showShareError(MeetError error) {
        if (error != null) {
            showErrorMessage(error.getCode(), error.getMessage());
        } else {
            toast(R.string.meet1_share_failed);
        }
    }

    @Override
    public void showSharingEnded() {
        setSharingControlsVisible(false);
        toast(R.string.meet1_sharing_ended);
        refreshState();
    }

    @Override
    public void updateScreenShareRegion(RectF region, ScreenInfo screen, boolean fullScreen) {
        setShareFullScreen(fullScreen, region);
    }

    @Override
    public void onShareRegionCleared() {
        setShareFullScreen(false, null);
    }

    @Override
    public void setShareFullScreen(boolean fullScreen, RectF region) {
        if (bottomBar != null) {
            bottomBar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void showFileLimitExceeded() {
        toast(R.string.meet1_file_limit);
    }

    @Override
    public void showAnnotationToolbar() {
        setShareFullScreen(true, null);
    }

    @Override
    public void hideAnnotationToolbar() {
        setShareFullScreen(false, null);
    }

    @Override
    public void onAnnotatorUpdated(Annotator annotator) {
        Log.d(TAG, "onAnnotatorUpdated: {}", annotator);
    }

    @Override
    public void showRemoteControl() {
        showNotice(R.string.meet1_remote_control);
    }

    @Override
    public void hideRemoteControl() {
        hideNoticeBar();
    }

    @Override
    public void showFilesAdded() {
        toast(R.string.meet1_files_added);
    }

    @Override
    public void showFilesError(int code, String message) {
        showErrorMessage(code, message);
    }

    @Override
    public void showCopyProgress() {
        showNotice(R.string.meet1_copying_files);
    }

    @Override
    public void showCopyError() {
        hideNoticeBar();
        toast(R.string.meet1_copy_failed);
    }

    @Override
    public void onFilesCopied(UserBinder binder, BinderFolder folder) {
        hideNoticeBar();
        toast(R.string.meet1_files_copied);
    }

    @Override
    public void showLoadBinderError() {
        toast(R.string.meet1_load_binder_failed);
    }

    @Override
    public void showMessage(int resId) {
        toast(resId);
    }

    @Override
    public void showMeetError(int code, String message) {
        showErrorMessage(code, message);
    }

    @Override
    public void showErrorDialog(int code, String message) {
        Context context = getActivityContext();
        if (context == null || !isAdded()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(getString(R.string.meet1_error, code, message == null ? "" : message))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void showChatPanel() {
        LiveMeetManager.getInstance().resetUnreadCount();
        if (presenter != null) {
            presenter.clearChatBadge();
        }
    }

    private void showNotice(int resId) {
        if (noticeBar != null) {
            noticeBar.setText(resId);
            noticeBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showNoticeBar() {
        if (noticeBar != null && !TextUtils.isEmpty(noticeBar.getText())) {
            noticeBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideNoticeBar() {
        if (noticeBar != null) {
            noticeBar.setVisibility(View.GONE);
        }
    }
}
