/*
 * Turns a meeting link URI into the right screen. It reads the session code and host domain from
 * the link and makes sure the client is ready for that domain, switching accounts through
 * JoinCallback when needed. It then has the presenter fetch the group and the meeting. Results
 * arrive through showGroup and onMeetLoaded, which lead to the meeting details, the pre-join
 * screen, the waiting-room flow or an error dialog. Routing after a load is queued on TaskQueue
 * and this activity finishes at once. Each error dialog here closes the activity when dismissed.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.meeting.JoinMeetingData;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.util.Log;

import app.binder.client.ApprovalStatus;
import app.binder.model.Group2;
import app.binder.model.RosterParticipant;
import app.callback.Callback;
import app.deeplink.MeetUtils;
import app.meet.joinmeeting.JoinMeetingViewModel;
import app.meet.joinmeeting.MeetingLinkUtils;
import app.util.ActivityTask;
import app.util.AppViewModelFactory;
import app.util.TaskQueue;

import util.StringUtils;

import config.AppConfig;
import app.board.SessionManager;

import setup.DomainOptions;

import meet.join2.HandleJoinMeetPresenter;
import meet.join2.HandleJoinMeetPresenterImpl;
import meet.join2.HandleJoinMeetView;

import core.AppContext;

import java.util.List;

public class HandleJoinMeetActivity extends AppCompatActivity implements HandleJoinMeetView {

    /**
     * Created in onCreate and detached in onDestroy. Its results come back through the
     * HandleJoinMeetView methods below.
     */
    private HandleJoinMeetPresenter presenter;
    private JoinMeetingViewModel viewModel;
    /**
     * Built on the first showLoginPrompt call and reused after that, so repeated prompts share one
     * builder.
     */
    private ColoredAlertDialogBuilder noInternetDialog = null;

    /**
     * Taken from the link's sessioncode query parameter. It is null or empty when the link lacks
     * it, and then onCreate falls back to saved state.
     */
    private String sessionCode;
    /**
     * Host part of the link. It is package-visible because JoinCallback reads it to match an
     * account and to compare it with the current domain, and also reads uri to open the pre-join
     * screen.
     */
    String domain;
    Uri uri;

    /**
     * Changes this activity's own intent in place so show_detected_dialog is false. A relaunch
     * after an account switch then goes straight to prepareAndJoin instead of asking again.
     */
    final Intent getIntentWithoutDetectedDialog() {
        Intent intent = getIntent();
        intent.putExtra("show_detected_dialog", false);
        return intent;
    }

    static {
        // Runs once when the class loads, so AppContext is set up before onCreate of the first
        // instance.
        AppContext.getInstance().init();
    }

    /**
     * Queues the routing work and finishes this activity at once. The task captures binder, domain
     * and uri, and reads this activity's intent, so it can still run after finish. Started
     * meetings, and links opened with show_meeting_details false, go through
     * MeetingLinkUtils.handleMeetingBinder. Its handler can open the pre-join screen, relaunch
     * this activity with new options, or open the waiting room. Any other case opens the meeting
     * details screen.
     */
    private void proceedToMeet(final UserBinder binder) {
        TaskQueue.getInstance().enqueue(new ActivityTask() {
            @Override
            public void run(Activity activity) {
                // Example: the meeting has not started and the intent has no show_meeting_details.
                // The default true makes this condition false, so MeetInfoActivity opens.
                if (binder.isMeetStarted()
                        || !getIntent().getBooleanExtra("show_meeting_details", true)) {
                    MeetingLinkUtils.handleMeetingBinder(
                            activity,
                            domain,
                            uri,
                            binder,
                            new MeetingLinkUtils.MeetingLinkHandler() {
                                @Override
                                public void onBinderReady(
                                        Context context, String code, Uri uri, UserBinder binder) {
                                    PreJoinMeetingActivity.startWithBinder(
                                            context, code, uri, binder);
                                }

                                @Override
                                public void onMeetingUri(
                                        Context context,
                                        Uri uri,
                                        boolean showDetectDialog,
                                        boolean showMeetingDetails) {
                                    HandleJoinMeetActivity.startWithOptions(
                                            context, uri, showDetectDialog, showMeetingDetails);
                                }

                                @Override
                                public void onJoinData(
                                        Context context, JoinMeetingData data, UserBinder binder) {
                                    WaitingRoomActivity.start(context, data, binder);
                                }
                            });
                } else {
                    MeetInfoActivity.start(activity, binder, domain);
                }
            }
        });
        finish();
    }

    /**
     * Decides from the group settings and the link state whether to load the meeting. Without a
     * custom domain setup, a link for any other domain is rejected first. With private meetings
     * enabled, a linked client loads the meeting, unless the setup is custom and the link's domain
     * is not current; then login is required. An unlinked client goes to the pre-join screen.
     * Otherwise, a linked client on another domain just closes this page, and an unlinked one
     * loads from the link.
     */
    private void handleMeetingState(Group2 group) {
        boolean isCustomDomain = AppConfig.isCustomDomain();
        // Example: no custom domain and the link's host differs from the current domain. The
        // Invalid Link dialog shows and nothing is loaded.
        if (!isCustomDomain && !AppConfig.isCurrentDomain(domain)) {
            showInvalidLinkDialog();
            return;
        }
        if (group.isPrivateMeetEnabled()) {
            if (MepClient.isLinked()) {
                // In non-custom setups a foreign domain has already been rejected above, so only
                // custom setups need this domain check.
                if (isCustomDomain) {
                    if (!AppConfig.isCurrentDomain(domain)) {
                        showLoginRequiredDialog(group.getDisplayName());
                    } else {
                        presenter.loadByMeetId(sessionCode);
                    }
                } else {
                    presenter.loadByMeetId(sessionCode);
                }
            } else {
                PreJoinMeetingActivity.startWithoutBinder(this, domain, uri);
                finish();
            }
        } else {
            if (!AppConfig.isCurrentDomain(domain)) {
                if (MepClient.isLinked()) { // Get rid of this page
                    finish();
                } else {
                    if (isCustomDomain) {
                        // Sets up the link's domain with default options before the load below.
                        MepClient.setupDomain2(domain, DomainOptions.create());
                    }
                    // As it's an unlinked client, load the meet from the link
                    presenter.loadByMeetId(sessionCode);
                }
            } else {
                presenter.loadByMeetId(sessionCode);
            }
        }
    }

    /**
     * Not cancelable, so Dismiss is the only way out, and it closes this activity.
     */
    private void showLoginRequiredDialog(String name) {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(this);
        builder.setTitle(R.string.Unable_to_Join)
                .setMessage(R.string.Please_login_to_join_this_meeting)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.Dismiss,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
        builder.show();
    }

    /**
     * Shown when the link's domain is not the current one and no custom domain is set up.
     */
    private void showInvalidLinkDialog() {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(this);
        builder.setTitle(R.string.Invalid_Link)
                .setMessage(R.string.We_could_not_recognize_this_link)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.Dismiss,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
        builder.show();
    }

    /**
     * Package-visible so JoinCallback can show it when the group fetch fails. prepareAndJoin also
     * shows it for a custom domain that is not allowed.
     */
    final void showPageNotFoundDialog() {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(this);
        builder.setTitle(R.string.This_page_doesnt_exist)
                .setMessage(
                        getResources()
                                .getString(
                                        R.string.Check_that_you_have_the_correct_web_address_and_try_again))
                .setCancelable(false)
                .setPositiveButton(
                        R.string.OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
        builder.show();
    }

    /**
     * Sets neither option extra. onCreate then reads false for show_detected_dialog and
     * proceedToMeet reads true for show_meeting_details.
     */
    public static void start(Context context, @NonNull Uri uri) {
        final Intent intent = new Intent(context, HandleJoinMeetActivity.class);
        intent.putExtra("arg_uri", uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Used by the meeting link handler to relaunch this page with explicit values in place of the
     * defaults that start() leaves.
     */
    public static void startWithOptions(
            Context context, @NonNull Uri uri, boolean showDetectDialog, boolean showMeetingDetails) {
        final Intent intent = new Intent(context, HandleJoinMeetActivity.class);
        intent.putExtra("arg_uri", uri);
        intent.putExtra("show_detected_dialog", showDetectDialog);
        intent.putExtra("show_meeting_details", showMeetingDetails);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Makes sure the client is ready for the link's domain before callback runs. A linked client
     * already on that domain continues at once. Otherwise the group for the domain is fetched
     * while progress shows, and JoinCallback decides whether to switch accounts, open the pre-join
     * screen or complete callback.
     */
    private void prepareAndJoin(Uri uri, final Callback<Void> callback) {
        final boolean isCustomDomain = AppConfig.isCustomDomain();
        if (MepClient.isLinked() && AppConfig.isCurrentDomain(domain)) {
            callback.onCompleted(null);
            return;
        }
        // A custom domain that isn't allowed is an invalid link
        if (isCustomDomain && !AppConfig.isDomainAllowed(this, domain)) {
            showPageNotFoundDialog();
            return;
        }

        // Progress stays up until JoinCallback or AccountCallback hides it.
        showProgress();
        // isCustomDomain becomes JoinCallback's configured flag, which gates the account switch.
        SessionManager.getInstance().getSessionInfo().fetchGroup(domain,
                new JoinCallback(this, isCustomDomain, callback));
    }

    @Override
    public void onMeetLoaded(final UserBinder binder) {
        boolean isInvited = MeetingLinkUtils.isInvited(binder);
        boolean isPrivate = MeetUtils.canManageBinder(binder);
        boolean isWaitingRoomEnabled = binder.isWaitingRoomEnabled();
        boolean isSet = MeetUtils.canEditBinder(binder);

        Log.d(
                "HandleJoinMeeting",
                "onGetMeetingBinder(), invited={}, privateMeeting={}, waitingRoom={}, passwordMeeting={}",
                isInvited,
                isPrivate,
                isWaitingRoomEnabled,
                isSet);

        if (isInvited) {
            proceedToMeet(binder);
        } else if (isPrivate) {
            if (MepClient.isLinked()) {
                showMeetNotFound();
            } else {
                PreJoinMeetingActivity.startWithoutBinder(this, domain, uri);
                finish();
            }
        } else {
            if (isSet) {
                proceedToMeet(binder);
            } else if (isWaitingRoomEnabled) {
                showProgress();
                viewModel.fetchWaitingRoomUsers(
                        binder.getMemberInfo().getId(),
                        new Callback<List<RosterParticipant>>() {
                            @Override
                            public void onCompleted(List<RosterParticipant> participants) {
                                // Hidden first in both outcomes, so the progress shown before the
                                // fetch never outlives the request.
                                hideProgress();

                                RosterParticipant myRoster =
                                        MeetingLinkUtils.findMyself(participants);
                                Log.d(
                                        "HandleJoinMeeting",
                                        "myRoster = {}, waitingStatus={}",
                                        myRoster,
                                        myRoster != null ? myRoster.getWaitingUserStatus() : null);

                                // A missing entry (null) is treated the same as not blocked.
                                if (myRoster != null
                                        && myRoster.getWaitingUserStatus()
                                        == ApprovalStatus.blocked) {
                                    MeetingLinkUtils.showRemovedDialog(
                                            HandleJoinMeetActivity.this,
                                            (dialog, which) -> onDismissFinish(dialog, which));
                                } else {
                                    proceedToMeet(binder);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                hideProgress();

                                // A failed lookup does not stop the join; the user proceeds as if
                                // not blocked.
                                proceedToMeet(binder);
                            }

                            private void onDismissFinish(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

            } else {
                proceedToMeet(binder);
            }
        }
    }

    /**
     * Asks before acting on the link. Join runs the same prepareAndJoin and fetchGroupObject
     * sequence that onCreate uses without the dialog; Dismiss closes the activity. The dialog is
     * not cancelable.
     */
    public void showMeetingLinkDetectedDialog(Context context) {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
        builder.setTitle(R.string.Meeting_Link_Detected)
                .setMessage(
                        R.string.Do_you_want_to_use_this_link_to_join_the_meeting)
                .setPositiveButton(
                        R.string.Join,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                prepareAndJoin(
                                        uri,
                                        new Callback<Void>() {
                                            @Override
                                            public void onCompleted(Void v) {
                                                presenter.fetchGroupObject(domain);
                                            }

                                            @Override
                                            public void onError(final int errorCode, String errorMsg) {
                                            }
                                        });
                            }
                        })
                .setCancelable(false)
                .setNegativeButton(
                        R.string.Dismiss,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });

        builder.show();
    }

    @Override
    public void showLoginPrompt() {
        if (noInternetDialog == null) {
            noInternetDialog = new ColoredAlertDialogBuilder(this);
            noInternetDialog
                    .setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setCancelable(false)
                    .setPositiveButton(
                            R.string.OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            });
        }
        noInternetDialog.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uri = getIntent().getParcelableExtra("arg_uri");
        // A missing arg_uri leaves uri, sessionCode and domain null until saved state is checked.
        if (uri != null) {
            sessionCode = uri.getQueryParameter("sessioncode");
            domain = uri.getHost();
        }

        // Restore data from savedInstanceState
        boolean showDetectDialog = getIntent().getBooleanExtra("show_detected_dialog", false);
        if (StringUtils.isEmpty(sessionCode) && savedInstanceState != null) {
            // If the activity get killed in background/exited, restore those data here.
            sessionCode = savedInstanceState.getString("arg_meet_id");
            domain = savedInstanceState.getString("arg_domain");
            uri = savedInstanceState.getParcelable("arg_uri");
            // A recreated page never asks again and goes straight to prepareAndJoin.
            showDetectDialog = false;
        }

        presenter = new HandleJoinMeetPresenterImpl();
        // The presenter gets the domain before attachView; it is null when neither the intent nor
        // saved state gave one.
        presenter.setData(domain);
        presenter.attachView(this);

        // Scoped to this activity and used only for the waiting-room roster lookup in
        // onMeetLoaded.
        viewModel =
                new ViewModelProvider(
                        this, AppViewModelFactory.getInstance3())
                        .get(JoinMeetingViewModel.class);

        if (showDetectDialog) {
            showMeetingLinkDetectedDialog(this);
        } else {
            prepareAndJoin(
                    uri,
                    new Callback<Void>() {
                        @Override
                        public void onCompleted(Void v) {
                            presenter.fetchGroupObject(domain);
                        }

                        @Override
                        public void onError(final int errorCode, String errorMsg) {
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the presenter from this view and dismisses any progress HUD tied to this
        // context.
        presenter.detachView();
        ProgressHudManager.dismissForContext(this);
    }

    @Override
    protected void onPause() {
        // Zero transitions match FLAG_ACTIVITY_NO_ANIMATION in the start methods, so leaving this
        // page is not animated either.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save data before this Activity is killed in background/exited.
        outState.putString("arg_meet_id", sessionCode);
        outState.putString("arg_domain", domain);
        outState.putParcelable("arg_uri", uri);
    }

    @Override
    public void showProgress() {
        ProgressHudManager.showProgress(this);
    }

    @Override
    public void hideProgress() {
        // Dismisses without passing a context, unlike the call in onDestroy.
        ProgressHudManager.dismiss();
    }

    @Override
    public void showError(String msg) {}

    @Override
    public void showLoadError() {
        UiUtils.showAlertDialog(
                this,
                R.string.Meeting_Doesnt_Exist,
                R.string.This_meeting_was_likely_canceled_by_the_host,
                R.string.Dismiss,
                (dialog, which) -> {
                    onDismissFinish(dialog, which);
                },
                0,
                null,
                false);
    }

    private void onDismissFinish(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void showMeetNotFound() {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(this);
        builder.setTitle(R.string.Unable_to_Join)
                .setMessage(R.string.Please_contact_the_host_abd_request_an_invitation_to_join)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.Dismiss,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
        builder.show();
    }

    @Override
    public void showGroup(Group2 group) {
        handleMeetingState(group);
    }
}
