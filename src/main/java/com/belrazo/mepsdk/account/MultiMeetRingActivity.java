/*
 * Ringing screen for a meeting or call addressed to one of several signed-in accounts. The meeting
 * comes from a Parcels-wrapped MeetBinderObjectVO extra and the account id from "account_id". Both
 * are reread on each new intent, and a new MultiMeetRingPresenter is built each time. Accepting
 * either joins right away for the current user or switches accounts first; after a switch,
 * SwitchAccountCallback queues the join. Declining moves to the next account, closes the screen,
 * or asks the presenter to dismiss the call, depending on link and logout state.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import core.AppContext;

import app.callback.AccountListInteractor;
import app.callback.Callback;

import app.deeplink.MeetUtils;

import app.meet.incoming.IncomingMeetActivity;
import app.meet.incoming.RingCallManager;

import galdaza.MeetFeatureConfig;

import app.binder.model.AccountEntity;
import app.binder.model.BoardUser;
import app.binder.model.MeetDetails;

import org.parceler.Parcels;

import app.util.MeetNavigator;
import app.util.SnackbarUtil;

public class MultiMeetRingActivity extends IncomingMeetActivity {
    private static final String TAG = "MultiMeetRingActivity";

    /**
     * Meeting that is ringing. Each getter below checks it for null before use.
     */
    private MeetDetails meetObject;
    /**
     * Package-visible so SwitchAccountCallback can dismiss this snackbar when the switch ends.
     * onDestroy also dismisses it.
     */
    Snackbar ringSnackbar;

    /**
     * Publishes the meeting to RingCallManager as the current one even when the intent is null, in
     * which case meetObject keeps its earlier value.
     */
    private void initMeetObject() {
        if (getIntent() != null) {
            MeetBinderObjectVO meetBinderObjectVO = Parcels.unwrap(getIntent().getParcelableExtra("MeetBinderObjectVO"));
            meetObject = meetBinderObjectVO.toMeetBinderObject();
        } else {
            Log.e(TAG, "createMeetObj: invalid intent!");
        }
        RingCallManager.getInstance().setCurrentMeet(meetObject);
    }

    /**
     * Replaces the inherited presenter on each call, so after onNewIntent it is bound to the new
     * account id and meeting.
     */
    private void startRinger() {
        String accountId = getAccountId();
        presenter = new MultiMeetRingPresenter(accountId, meetObject);
        presenter.setData(null);
    }

    /**
     * Static and type-checked because joinCall may run with another activity, such as the one
     * JoinAfterSwitchTask receives. Only a MultiMeetRingActivity gets dismissed; any other
     * activity stays open.
     */
    private static void dismissActivity(Activity a) {
        if (a instanceof MultiMeetRingActivity) {
            MultiMeetRingActivity activity = (MultiMeetRingActivity) a;
            activity.dismiss();
        }
    }

    private String getAccountId() {
        if (getIntent() == null) return null;
        return getIntent().getStringExtra("account_id");
    }

    /**
     * Shows the switching snackbar and keeps it in ringSnackbar. SwitchAccountCallback, which gets
     * this activity plus the meeting's type and key, dismisses it and then joins after the switch.
     */
    private void switchToAccount(AccountEntity accountEntity) {
        if (meetObject == null) {
            Log.w(TAG, "switchAccount: invalid meet object!");
            return;
        }
        if (accountEntity == null) {
            Log.w(TAG, "switchAccount: invalid account object!");
            return;
        }
        boolean isCall = meetObject.isUCMeet();
        String meetId = meetObject.getMeetKey();
        Log.d(TAG, "switchAccount: isCall={}, meetId={}", isCall, meetId);
        ringSnackbar = MepClientInternal.showSwitchingSnackbar(this);
        ringSnackbar.show();
        AccountManager.getInstance().switchAccount2(accountEntity, false, new SwitchAccountCallback(this, isCall, meetId, accountEntity));
    }

    /**
     * Used on decline when the client is not linked. It finds the account for the current base
     * domain and asks AccountManager to move to the next one. Removing the last account or an
     * error closes the switching snackbar and this screen, and a replacement also opens the MEP
     * window. If no account matches the domain, the screen just closes.
     */
    private void switchToNextAccount() {
        Log.d(TAG, "switchToNextAccount: ");
        String baseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
        Log.d(TAG, "switchToNextAccount: baseDomain={}", baseDomain);
        AccountEntity account = AccountManager.getInstance().getAccountByDomain(baseDomain);
        if (account != null) {
            Snackbar switchingSnackbar = MepClientInternal.showSwitchingSnackbar(this);
            switchingSnackbar.show();
            AccountManager.getInstance().switchToNextAccount2(account, new AccountManager.AccountOperationListener() {
                @Override
                public void onLastAccountRemoved(AccountEntity account) {
                    Log.d(TAG, "onLoggedOut: ");
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    MultiMeetRingActivity.this.dismiss();
                }

                @Override
                public void onOtherAccountRemoved(AccountEntity account) {

                }

                @Override
                public void onAccountReplaced(AccountEntity oldAccount, AccountEntity newAccount) {
                    Log.d(TAG, "onSwitched: show MEP window");
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    MultiMeetRingActivity.this.dismiss();
                    MepClientInternal.showMEPWindow(MultiMeetRingActivity.this);
                }

                @Override
                public void onError(int code, String msg) {
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    MultiMeetRingActivity.this.dismiss();
                }
            });
        } else {
            Log.d(TAG, "onDecline: invalid account");
            dismiss();
        }
    }

    /**
     * Joins from the given activity, which may be this screen or another activity after an account
     * switch. The snackbar attaches to snackbar_holder when the layout has one, otherwise to the
     * content root. A call fetches the meeting binder and then either lets MeetNavigator open it
     * or accepts through LiveMeetManager. A meet applies flags and accepts through the presenter,
     * then navigates. Each failure closes the ring screen and shows a Join_Failed toast.
     */
    final void joinCall(Activity activity, boolean isCall, String meetId) {
        View parentView = activity.findViewById(R.id.snackbar_holder);
        if (parentView == null) {
            parentView = activity.findViewById(android.R.id.content);
        }
        Snackbar joiningSnackbar = SnackbarUtil.createSnackbar(activity, parentView, activity.getString(R.string.Joining), Snackbar.LENGTH_LONG, true);
        if (isCall) {
            // During a system phone call the method shows an alert and returns before any snackbar
            // appears, leaving the ring screen open.
            if (UiUtils.isInCall(activity)) {
                Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(R.string.Unable_to_access_microphone), null);
                return;
            }
            joiningSnackbar.show();
            LiveMeetManager.getInstance().queryMeetBinder(meetId, true, new Callback<UserBinder>() {
                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, "retrieveMeetBinder: errorCode={}, message={}", code, msg);
                    dismissActivity(activity);
                    DimenUtil.showToast(AppContext.getContext(), R.string.Join_Failed);
                }

                @Override
                public void onCompleted(UserBinder binder) {
                    Log.d(TAG, "retrieveMeetBinder: success");
                    MeetUtils.startMeet(binder);
                    // When MeetNavigator opens the binder, the method returns without dismissing
                    // the ring screen.
                    if (MeetNavigator.openMeetBinder(binder, activity)) {
                        return;
                    }
                    LiveMeetManager.acceptCall(activity, binder, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            dismissActivity(activity);
                        }

                        @Override
                        public void onError(int i, String s) {
                            MultiMeetRingActivity.dismissActivity(activity);
                            DimenUtil.showToast(AppContext.getContext(), R.string.Join_Failed);
                        }
                    });
                }

            });
        } else {
            joiningSnackbar.show();
            // Video auto-start follows the feature config and is applied before the accept
            // request.
            boolean autoStartVideo = MeetFeatureConfig.isAutoStartVideoAllowed();
            LiveMeetManager.getInstance().applyMeetFlags(true, autoStartVideo);
            MultiMeetRingPresenter.acceptToJoinMeet(getAccountId(), meetId, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void data) {
                    navigateToMeet(activity);
                    dismissActivity(activity);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    dismissActivity(activity);
                    DimenUtil.showToast(AppContext.getContext(), R.string.Join_Failed);
                }
            });
        }
    }

    /**
     * Looks up the ringing account by the intent's account id and lets
     * MepClientInternal.safeSwitchAccount resolve it. For the current user, a timed-out session
     * resends the accept intent with the user id instead of joining; otherwise it joins here.
     * Another account goes through switchToAccount first. onCancel does nothing, so the screen
     * keeps ringing.
     */
    @Override
    protected void onAccept(View acceptButton) {
        if (meetObject == null) {
            Log.w(TAG, "onAccept: invalid meet object!");
            return;
        }
        final AccountListInteractor interactor = new AccountListInteractor();
        AccountEntity entity = interactor.findBinderByKey(getAccountId());
        MepClientInternal.safeSwitchAccount(this, entity, new MepClientInternal.AccountSwitchListener() {
            @Override
            public void onAccountReady(AccountEntity account) {
                boolean isCall = MultiMeetRingActivity.this.meetObject.isUCMeet();
                String meetId = MultiMeetRingActivity.this.meetObject.getMeetKey();
                if (account != null && account.isMyself()) {
                    Log.d(TAG, "onContinue: current user");
                    if (AccountManager.isSessionTimedOut(account.getDomain())) {
                        Log.d(TAG, "onContinue: session timeout");
                        sendAcceptToJoinIntent(MultiMeetRingActivity.this, account.getUserId());
                    } else {
                        joinCall(MultiMeetRingActivity.this, isCall, meetId);
                    }
                } else if (account != null) {
                    Log.d(TAG, "onContinue: switching to another account...");
                    switchToAccount(account);
                } else {
                    Log.w(TAG, "onContinue: invalid account!");
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Cases are checked in order. First, if the client is not linked, the presenter gets
     * dismissCall(false) and the next account is tried. Second, if the ringing account is logged
     * out, the screen closes without involving the presenter. Otherwise the presenter gets
     * dismissCall(true).
     */
    @Override
    protected void onDecline(View declineButton) {
        if (!MepClient.isLinked()) {
            Log.d(TAG, "onDecline: current user is logged out");
            if (presenter != null) {
                presenter.dismissCall(false);
            }
            switchToNextAccount();
        } else if (canDismissWithoutDecline()) {
            Log.d(TAG, "onDecline: user logged out");
            dismiss();
        } else {
            if (presenter != null) {
                presenter.dismissCall(true);
            }
        }
    }

    @Override
    protected String getMeetId() {
        if (meetObject != null) {
            return meetObject.getMeetKey();
        }
        return null;
    }

    @Override
    protected String getCallerName() {
        if (meetObject != null) {
            return meetObject.getTopic();
        }
        return null;
    }

    @Override
    protected BoardUser getMeetCaller() {
        if (meetObject != null) {
            return meetObject.getOwner();
        }
        return null;
    }

    /**
     * initMeetObject and startRinger run before super.onCreate, so the meeting and presenter exist
     * while the base class sets up. attachView runs only after super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initMeetObject();
        startRinger();
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ringer ui for multi-accounts");
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        if (ringSnackbar != null && ringSnackbar.isShown()) {
            ringSnackbar.dismiss();
            ringSnackbar = null;
        }
        super.onDestroy();
    }

    /**
     * setIntent comes first so initMeetObject and getAccountId read the new extras. The presenter
     * is then rebuilt and reattached for the new meeting.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.setIntent(intent);
        initMeetObject();
        startRinger();
        super.onNewIntent(intent);
        presenter.attachView(this);
    }

    /**
     * True only when the account id maps to a stored account whose status is LOGGED_OUT. An
     * unknown account gives false.
     */
    @Override
    protected boolean canDismissWithoutDecline() {
        AccountListInteractor interactor = new AccountListInteractor();
        AccountEntity account = interactor.findBinderByKey(getAccountId());
        if (account != null) {
            return account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT;
        } else {
            return false;
        }
    }

    /**
     * For example, a call with 2 members counts as incoming and one with 3 does not. A meeting
     * that is not a call, or a null meeting, never counts.
     */
    @Override
    protected boolean isIncomingCall() {
        // a call with more than two members is handled like a meet
        return meetObject != null && meetObject.isUCMeet() && meetObject.getMemberCount() <= 2;
    }
}
