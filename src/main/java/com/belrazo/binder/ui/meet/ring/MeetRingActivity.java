package com.belrazo.binder.ui.meet.ring;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetRingControllerImpl;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import core.AppContext;
import app.deeplink.AppUiUtils;
import app.deeplink.MeetUtils;
import app.meet.incoming.IncomingMeetActivity;
import app.meet.incoming.IncomingMeetPresenterImpl;
import app.meet.incoming.RingCallManager;
import galdaza.MeetFeatureConfig;
import app.binder.model.BoardUser;
import app.util.MeetNavigator;

import org.parceler.Parcels;

public class MeetRingActivity extends IncomingMeetActivity {

    private UserBinder binder;

    final void onJoinClicked(View view) {
        MeetRingControllerImpl controller = (MeetRingControllerImpl) ActionListenerManager.getInstance().getObject(null, "MeetRingController");
        if (controller != null) {
            if (controller.getAcceptActionListener() != null) {
                controller.getAcceptActionListener().onAction(view, new MeetImpl(binder));
                super.finish();
            }
            return;
        }

        ActionListener listener = (ActionListener) ActionListenerManager.getInstance()
                .getObject(null, "MeetJoinListener");
        if (listener != null) {
            Log.i("MeetRingActivity", "Click join button: notify callback");
            listener.onAction(null, new MeetImpl(binder));
            super.finish();
        } else if (AppContext.getApp().getSessionMonitor() != null && AppContext.getApp().getSessionMonitor().isTimedOut()) {
            Log.d("MeetRingActivity", "onAllPermissionsGranted: session timeout");
            String userId = getIntent().getStringExtra("user_id");
            if (TextUtils.isEmpty(userId)) {
                userId = LoggerProvider.getInstance().getUserId();
            }
            sendAcceptToJoinIntent(this, userId);
        } else {
            MeetUtils.startMeet(binder);

            if (MeetNavigator.openMeetBinder(binder, this)) {
                // The meet binder was opened; nothing more to do here.
            } else if (binder.isUCMeet()) {
                if (UiUtils.isInCall(this)) {
                    Log.w("MeetRingActivity", "startOrJoinCall: in system phone call, cannot start/join call");
                    MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(R.string.Unable_to_access_microphone), new MXAlertDialog.AlertCallback()
                    {
                        @Override
                        public void onClosed() {
                            MeetRingActivity.this.finish();
                        }
                    });
                } else {
                    LiveMeetManager.acceptCall(this, binder, null);
                    finish();
                }
            } else {
                boolean supportVideo = MeetFeatureConfig.canUseVideo();
                LiveMeetManager.getInstance().applyMeetFlags(true, supportVideo);
                if (presenter != null) {
                    presenter.checkAndJoin(binder.getMeetSessionKey());
                }
            }
        }
    }

    private void parseMeetFromIntent() {
        if (getIntent() != null) {
            UserBinderVO uvo = Parcels.unwrap(getIntent().getParcelableExtra("UserBinderVO"));
            if (uvo == null) {
                Log.e("MeetRingActivity", "createMeetObj: UserBinderVO is null!");
                return;
            }
            binder = uvo.toUserBinder();
        } else {
            Log.e("MeetRingActivity", "createMeetObj: invalid intent!");
        }

        RingCallManager.getInstance().setCurrentMeet(binder);
    }

    private void initMeetPresenter() {
        presenter = new IncomingMeetPresenterImpl();
        presenter.setData(binder);
    }

    private void onSwitchAccountConfirmed(View view, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProgressHudManager.showProgress(this);
            LiveMeetManager.getInstance().leaveMeet(new JoinCallback(this, view));
        } else {
            finish();
        }
    }

    @Override
    protected void onAccept(View v) {
        if (binder == null) {
            return;
        }

        if (LiveMeetManager.isMeetInProgress()) {
            Log.i("MeetRingActivity", "safeSwitchAccount: meet existing");
            AppUiUtils.showSwitchMeetDialog(this,
                    (dialog, which) -> onSwitchAccountConfirmed(v, dialog, which));
        } else {
            onJoinClicked(v);
        }
    }

    @Override
    protected void onDecline(View view) {
        if (presenter != null) {
            presenter.dismissCall(true);
        }
    }

    @Override
    protected String getMeetId() {
        return binder != null ? binder.getMeetSessionKey() : null;
    }

    @Override
    protected String getCallerName() {
        return binder != null ? binder.getName() : null;
    }

    @Override
    protected BoardUser getMeetCaller() {
        return binder != null ? binder.getMeetInfo() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        parseMeetFromIntent();
        initMeetPresenter();
        super.onCreate(savedInstanceState);
        presenter.attachView(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.setIntent(intent);
        parseMeetFromIntent();
        initMeetPresenter();
        super.onNewIntent(intent);
        presenter.attachView(this);
    }

    @Override
    protected boolean isIncomingCall() {
        return binder != null && binder.isUCMeet() && binder.getTotalMembers() <= 2;
    }
}
