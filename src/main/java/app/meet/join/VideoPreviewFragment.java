/*
 * Shows a front camera preview before a meet and offers two buttons that join with or without
 * video through a JoinPresenterImpl. onCreate reads the arguments: a parcelled UserBinderVO
 * becomes the static sharedUserBinder, and an is_anonymous flag switches both buttons to an
 * anonymous join using the email, name, password and session code stored by createArguments.
 * onViewCreated binds the toolbar, camera and buttons and then attaches the presenter, which
 * begins polling the meet state. The camera starts from the permission callback, stops in onPause
 * and restarts in onResume once permission was granted. Join results, errors and the meet's end
 * arrive through the JoinView methods; successful joins and the error dialog's OK finish the host
 * activity.
 */
package app.meet.join;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.cameraview.CameraView;
import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.meet.model.Meet;

import org.parceler.Parcels;

import core.AppContext;
import permission.PermissionRequester;

/**
 * Camera preview shown before joining a meet.
 */
public class VideoPreviewFragment extends PresenterFragment<JoinPresenter>
        implements JoinView, View.OnClickListener {
    /**
     * Bound in onViewCreated; onPause and onResume dereference it, so they rely on the view having
     * been created.
     */
    private CameraView cameraView;
    /**
     * Static, so all instances share it; onCreate sets it only when the arguments carry a
     * UserBinderVO, onDestroy clears it, and the presenter receives whatever value it holds during
     * onCreate.
     */
    public static UserBinder sharedUserBinder;
    private ImageView errorImage;
    private MaterialButton joinWithVideoButton;
    private MaterialButton joinWithoutVideoButton;
    private Toolbar toolbar;
    /**
     * True only when the arguments carry is_anonymous set to true, as createArguments does; it
     * routes both buttons to the anonymous join.
     */
    private boolean isAnonymous;
    /**
     * Set by the permission callback from onStart and never reset; onResume restarts the camera
     * only when it is true.
     */
    private boolean cameraPermissionGranted;

    /**
     * Installs the toolbar as the action bar with an Up arrow and no title; the casts require the
     * host to be an AppCompatActivity.
     */
    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setTitle(null);
        }
    }

    /**
     * Builds arguments for an anonymous join; the pin code is stored under the key password, which
     * onClick reads back and passes to joinAnonymously.
     */
    public static Bundle createArguments(String email, String userName, String pinCode, String sessionCode) {
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("userName", userName);
        args.putString("password", pinCode);
        args.putString("sessioncode", sessionCode);
        args.putBoolean("is_anonymous", true);
        return args;
    }

    /**
     * Shows the error image while no preview runs; skipped when the image has not been bound yet.
     */
    private void setErrorVisible(boolean visible) {
        if (errorImage != null) {
            errorImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps error codes to messages: 4 gives the participant-limit text, 60020 the meet-ended text,
     * 60030 the wrong-password text, and any other code the generic failure text; the message
     * argument is not shown. The dialog cannot be cancelled, and OK finishes the host activity.
     */
    @Override
    public void showJoinError(int errorCode, String message) {
        String errorContent = "";
        if (errorCode == 4) {
            errorContent = AppContext.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo);
        } else if (errorCode == 60020) {
            errorContent = AppContext.getString(R.string.Meet_ended);
        } else if (errorCode == 60030) {
            errorContent = AppContext.getString(R.string.Incorrect_meeting_password);
        } else {
            errorContent = AppContext.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        }
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getHostActivity());
        builder.setMessage(errorContent)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (getHostActivity() != null) {
                            getHostActivity().finish();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Opens the live meet screen with empty arguments, broadcasts action_anonymous_join_close
     * locally, then finishes the host activity.
     */
    @Override
    public void onAnonymousJoined(String meetID) {
        Bundle args = new Bundle();
        BinderNavigator.navigateToLiveMeet(getContext(), args);
        LocalBroadcastManager.getInstance(getHostActivity()).sendBroadcast(new Intent("action_anonymous_join_close"));
        getHostActivity().finish();
    }

    /**
     * Same closing steps as onAnonymousJoined, but navigates to the meet with the Meet and the
     * arguments built by the presenter.
     */
    @Override
    public void onMeetJoined(Meet meet, Bundle meetArgs) {
        BinderNavigator.navigateToMeet(getHostActivity(), meet, meetArgs);
        LocalBroadcastManager.getInstance(getHostActivity()).sendBroadcast(new Intent("action_anonymous_join_close"));
        getHostActivity().finish();
    }

    /**
     * Both buttons take the same route and differ only in the video flag: anonymous arguments go
     * to joinAnonymously; otherwise a binder whose isUCMeet is true joins as a call and any other
     * as a scheduled meet. Without a presenter or binder a non-anonymous click does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.join_with_video) {
            if (isAnonymous && getArguments() != null) {
                Bundle bundle = getArguments();
                presenter.joinAnonymously(bundle.getString("email"), bundle.getString("userName"), bundle.getString("password"), bundle.getString("sessioncode"), true);
            } else if (presenter != null && sharedUserBinder != null) {
                if (sharedUserBinder.isUCMeet()) {
                    presenter.joinAudioCall(true);
                } else {
                    presenter.joinScheduledMeet(true);
                }
            }
        } else if (v.getId() == R.id.join_without_video) {
            if (isAnonymous && getArguments() != null) {
                Bundle bundle = getArguments();
                presenter.joinAnonymously(bundle.getString("email"), bundle.getString("userName"), bundle.getString("password"), bundle.getString("sessioncode"), false);
            } else if (presenter != null && sharedUserBinder != null) {
                if (sharedUserBinder.isUCMeet()) {
                    presenter.joinAudioCall(false);
                } else {
                    presenter.joinScheduledMeet(false);
                }
            }
        }
    }

    /**
     * A new presenter is created here and given its data before onViewCreated attaches the view,
     * so the first poll already sees the binder or session code.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Unwraps the parcelled UserBinderVO and converts it to the UserBinder handed to the
        // presenter.
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO binderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            sharedUserBinder = binderVO.toUserBinder();
        }
        if (getArguments() != null && getArguments().containsKey("is_anonymous")) {
            isAnonymous = getArguments().getBoolean("is_anonymous", false);
        }
        presenter = new JoinPresenterImpl();
        presenter.setData(sharedUserBinder);

        // In anonymous mode the session code becomes the poll key whenever no binder was set.
        if (isAnonymous && getArguments() != null) {
            presenter.setSessionCode(getArguments().getString("sessioncode"));
        }
    }

    /**
     * Clearing the static binder keeps a later instance without a UserBinderVO argument from
     * reusing this one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sharedUserBinder = null;
    }

    /**
     * Up finishes the host activity; the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { // Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                getHostActivity().finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the camera on every pause; onResume may restart it.
     */
    @Override
    public void onPause() {
        super.onPause();
        cameraView.stop();
    }

    /**
     * Restarts the preview only if the camera is closed, permission was granted before, and the
     * front camera id equals CAMERA_FACING_FRONT; on the first resume the permission callback may
     * not have run yet, in which case that callback starts the camera instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!cameraView.isCameraOpened() && cameraPermissionGranted && MXCamerasUtil.getFrontCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraView.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
            cameraView.start();
            setErrorVisible(false);
        }
    }

    /**
     * Shows the error image until a preview starts, then requests permissions; the callback sets
     * cameraPermissionGranted and starts the front camera under the same camera check as onResume.
     */
    @Override
    public void onStart() {
        super.onStart();
        setErrorVisible(true);
        mPermissionHelper.requestPermissionsById(getHostActivity(), 20210,
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onResult(int requestCode) {
                        cameraPermissionGranted = true;
                        if (MXCamerasUtil.getFrontCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            cameraView.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                            cameraView.start();
                            setErrorVisible(false);
                        }
                    }
                });
    }

    /**
     * Views are bound before attachView, because attaching starts the meet poll whose replies can
     * call onMeetEnded on this fragment.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.tool_bar);
        toolbar.setTitle(null);
        setupToolbar();

        cameraView = view.findViewById(R.id.video_preview);
        // The preview callback ignores frames; only the on-screen preview is used.
        cameraView.setPreviewCallback(new CameraView.PreviewCallback() {
            @Override
            public void onDataAvailable(byte[] data, int width, int height, int orientation, int format) {

            }
        });
        errorImage = view.findViewById(R.id.iv_error);
        joinWithVideoButton = view.findViewById(R.id.join_with_video);
        joinWithVideoButton.setOnClickListener(this);
        joinWithoutVideoButton = view.findViewById(R.id.join_without_video);
        joinWithoutVideoButton.setOnClickListener(this);

        presenter.attachView(this);
    }

    /**
     * Shows the alert through the application context rather than the host activity.
     */
    @Override
    public void showMessage(String message) {
        MXAlertDialog.showAlert(AppContext.get(), message, null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_preview, container, false);
    }

    /**
     * Reuses the meet-ended dialog, so a poll reporting state 0 ends with the host activity
     * finishing once OK is tapped.
     */
    @Override
    public void onMeetEnded() {
        showJoinError(60020, "");
    }
}
