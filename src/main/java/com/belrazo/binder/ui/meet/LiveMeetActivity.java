/*
 * Hosts a live call or meeting screen. onCreate prepares the window, may start the meet service,
 * and adds one root fragment chosen by the intent's call type: a call for 0, a call status for 1,
 * and the meet container otherwise. It then requests the permissions that LiveMeetManager still
 * needs. Once audio or camera access comes through, the matching block runs once, to auto-join
 * audio or start the front camera. onPause and onResume tell the manager whether the screen is in
 * the background.
 */
package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import meet.call.CallFragment;
import app.callback.Callback;
import app.call.CallStatusFragment;
import app.config2.ConfigManager;
import core.AppContext;
import permission.PermissionRequester;
import app.util.FragmentUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The live meet activity
 */
public class LiveMeetActivity extends BaseActivity2 {
    private static final String TAG = "LiveMeetActivity";

    /**
     * Comes from the launch intent's meet_foreground_notification extra. When it is true,
     * finishing the activity navigates up to its parent in onPause.
     */
    private boolean foregroundNotification;

    /**
     * The target class is the one BinderNavigator maps to 4. call_type is written after the copied
     * extras, so it overrides any call_type already in them.
     */
    public static Intent createIntent(Context context, Bundle extras, int callType) {
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(4));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("call_type", callType);
        return intent;
    }

    /**
     * Same as createIntent, with a floating_orientation value added.
     */
    public static Intent createFloatingIntent(Context context, Bundle extras, int orientation, int callType) {
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(4));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("floating_orientation", orientation);
        intent.putExtra("call_type", callType);
        return intent;
    }


    /**
     * Requests, under code 8225, each permission the manager reports as still required.
     * onRequestPermissionsResult checks that same code. If the list is empty, no request is made.
     */
    private void requestPermissions() {
        List<String> requiredPermissions = LiveMeetManager.getInstance().getRequiredPermissions();
        if (!requiredPermissions.isEmpty()) {
            String[] ps = requiredPermissions.toArray(new String[0]);
            mPermissionHelper.requestPermissions2(this, ps, 8225, new PermissionRequester.PermissionCallback() {
                @Override
                public void onResult(int requestCode) {
                    // Runs the block for each permission that was in the request. Each block is
                    // cleared after it runs, so even if this callback and
                    // onRequestPermissionsResult both fire, each block runs at most once.
                    if (requiredPermissions.contains("android.permission.RECORD_AUDIO")) {
                        com.belrazo.util.Log.i(TAG, "onCreate: mJoinAudioBlock");
                        runJoinAudioBlock();
                    }

                    if (requiredPermissions.contains("android.permission.CAMERA")) {
                        runJoinVideoBlock();
                    }
                }
            });
        }
    }

    /**
     * For call type 0 while the device is already in a call, only a microphone alert is shown, and
     * the block is kept so a later result can still run it. Otherwise the block runs and is
     * dropped.
     */
    private void runJoinAudioBlock() {
        Log.i(TAG, "runJoinAudioBlock: ");
        int type = getCallType(getIntent());
        if (type == 0 && UiUtils.isInCall(LiveMeetActivity.this)) {
            MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(R.string.Unable_to_access_microphone), null);
        } else {
            if (joinAudioBlock != null) {
                joinAudioBlock.run();
                joinAudioBlock = null;
            }
        }
    }


    private void runJoinVideoBlock() {
        Log.i(TAG, "runJoinVideoBlock: ");
        if (joinVideoBlock != null) {
            joinVideoBlock.run();
            joinVideoBlock = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // The service is started only on a fresh start, not when the activity is recreated from
        // saved state, and only when the enable_meet_service flag is on.
        if (savedInstanceState == null && ConfigManager.getInstance().isEnabled(R.bool.enable_meet_service)) {
            LiveMeetManager.getInstance().startMeetService(this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Makes WebView draw the whole document instead of only its visible part. This must
            // happen before any WebView exists, so it comes before setContentView.
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_live_meet);

        Bundle arg = null;
        Intent intent = getIntent();
        if (intent != null) {
            foregroundNotification = intent.getBooleanExtra("meet_foreground_notification", false);
            arg = intent.getExtras();
        }

        FragmentManager fm = getSupportFragmentManager();

        // After recreation a root fragment already exists, so a fragment is added only to an empty
        // container. The launch extras become its arguments.
        if ((AbsMeetFragment) FragmentUtils.findFragmentById(fm, R.id.MX_RootView) == null) {
            // Example: an intent from createIntent with callType 1 adds CallStatusFragment. An
            // intent without call_type reads as 2 and gets MeetContainerFragment.
            int type = getCallType(intent);

            switch (type) {
                case 0:
                    FragmentUtils.addFragmentById2(getSupportFragmentManager(), new CallFragment(), arg, CallFragment.class.getSimpleName(), R.id.MX_RootView);
                    break;
                case 1:
                    FragmentUtils.addFragmentById2(getSupportFragmentManager(), new CallStatusFragment(), arg, CallStatusFragment.class.getSimpleName(), R.id.MX_RootView);
                    break;
                default:
                    FragmentUtils.addFragmentById2(getSupportFragmentManager(), new MeetContainerFragment(), arg, MeetContainerFragment.class.getSimpleName(), R.id.MX_RootView);
                    break;
            }
        }
        // While this screen is up, the volume keys adjust the voice call stream. onDestroy sets
        // the default stream back.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        requestPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Each new intent requests permissions again. Join blocks that already ran are null and do
        // nothing.
        requestPermissions();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Applies only when finishing an activity that was opened from a foreground notification.
        // If this is the task root, or Up needs a new task, the parent's back stack is built and
        // started; otherwise the activity navigates up within the current task.
        if (super.isFinishing() && foregroundNotification) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent == null) {
                return;
            }
            if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
        }
        LiveMeetManager.getInstance().setInBackground(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 8225) {

            // An empty results array means the request was interrupted, and it is ignored.
            if (grantResults.length <= 0) {
                return;
            }

            Log.d(TAG, "onRequestPermissionsResult: permissions={}, grantResults={}", permissions, grantResults);

            List<String> permissionList = Arrays.asList(permissions);
            // grantResults matches permissions by position, so each permission's result is found
            // through its index. For example, with permissions [CAMERA, RECORD_AUDIO], audio is at
            // index 1. A denial is recorded in the manager and the block is not run.
            int index = permissionList.indexOf("android.permission.RECORD_AUDIO");
            Log.d(TAG, "onRequestPermissionsResult: index={}", index);

            if (index != -1) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    com.belrazo.util.Log.i(TAG, "onRequestPermissionsResult: mJoinAudioBlock");
                    runJoinAudioBlock();
                } else {
                    Log.d(TAG, "RECORD_AUDIO permission denied");
                    LiveMeetManager.getInstance().setAudioPermissionDenied(true);
                }
            }

            index = permissionList.indexOf("android.permission.CAMERA");
            Log.d(TAG, "onRequestPermissionsResult: index={}", index);

            if (index != -1) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {

                    runJoinVideoBlock();
                } else {
                    Log.d(TAG, "CAMERA permission denied");
                    LiveMeetManager.getInstance().setCameraPermissionDenied(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LiveMeetManager.getInstance().setInBackground(false);
    }

    /**
     * A missing intent or missing extra gives 2, which onCreate treats as a meeting.
     */
    private int getCallType(Intent intent) {
        if (intent == null)
            return 2;
        else
            return intent.getIntExtra("call_type", 2);
    }

    /**
     * Joins meeting audio through the manager with the given mute state. Errors and success are
     * only logged.
     */
    private void autoJoinAudio(boolean isMicMuten) {
        LiveMeetManager.getInstance().joinAudio(isMicMuten, true, new LiveMeetManager.AudioJoinListener() {
            @Override
            public void onError(MeetError err) {
                Log.e(TAG, "onAudioAutoJoinFailed: err={}", err);
            }

            @Override
            public void onJoined() {
                Log.d(TAG, "onAudioAutoJoined: ");
            }
        });
    }

    /**
     * For a roster member who is not the host, autoJoiningAudio is set, and the mute state is
     * looked up from the meeting: through queryMeet when the client is linked, otherwise from the
     * manager's meet object. A failed lookup joins unmuted. When there is no roster entry or the
     * user is the host, audio joins unmuted at once.
     */
    private Runnable joinAudioBlock = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mJoinAudioBlock: MyRoster = {}", LiveMeetManager.getInstance().getMyRoster());

            if (LiveMeetManager.getInstance().getMyRoster() != null && !LiveMeetManager.getInstance().getMyRoster().isHost()) {
                LiveMeetManager.getInstance().autoJoiningAudio = true;
                if (ChatClientInternal.isLinked()) {
                    LiveMeetManager.getInstance().queryMeet(LiveMeetManager.getInstance().getMeetId(), true, new Callback<UserBinder>() {

                        @Override
                        public void onCompleted(UserBinder binder) {
                            Log.i(TAG, "queryMeet: onCompleted");
                            boolean isMicMuted = new MeetImpl(binder).hasMuteParticipantOn();
                            autoJoinAudio(isMicMuted);
                        }

                        @Override
                        public void onError(int errorCode, String s) {
                            Log.e(TAG, "queryMeet: errorCode={}, message={}", errorCode, s);
                            autoJoinAudio(false);
                        }
                    });
                } else {
                    LiveMeetManager.getInstance().getMeetObj(new Callback<Meet>() {

                        @Override
                        public void onCompleted(Meet meet) {
                            Log.i(TAG, "getMeetObj: onCompleted");
                            boolean isMicMuted = ((MeetImpl) meet).hasMuteParticipantOn();
                            autoJoinAudio(isMicMuted);
                        }

                        @Override
                        public void onError(int errorCode, String s) {
                            Log.e(TAG, "getMeetObj: errorCode={}, message={}", errorCode, s);
                            autoJoinAudio(false);
                        }
                    });
                }

            } else {
                autoJoinAudio(false);
            }
        }
    };

    /**
     * Selects the front camera, then starts video through the manager.
     */
    private Runnable joinVideoBlock = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "auto start video.");
            LiveMeetManager.getInstance().setCamera(MXCamerasUtil.getFrontCameraId(), null);
            LiveMeetManager.getInstance().startVideo();
        }
    };
}
