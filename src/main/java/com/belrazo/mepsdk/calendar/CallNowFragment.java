/*
 * Runs a screen that starts an immediate meeting. The user edits a topic, reviews invitees drawn
 * by a ContactListController, adds more through InviteActivity and taps Start. onCreate reads the
 * arguments that set the default topic, any preloaded invitees and whether the topic and member
 * views are shown. A MeetInvitePresenter, held as InviteeContactsView, sends the invitations and
 * reports back through the InviteView methods such as onStartMeeting and onClose. An
 * activity-scoped MembersCountViewModel keeps the member total used for limit checks and for the
 * over-limit warning.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.sdk.common.impl.UserImpl;

import org.parceler.Parcels;

import app.util.AppViewModelFactory;
import app.util.SharedPrefsUtils;
import app.util.UserCapUtil;

import core.AppContext;

import calendar.presenter.InviteView;
import calendar.presenter.InviteeContactsView;
import calendar.presenter.MeetInvitePresenter;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import app.call.CallLauncher;

import app.deeplink.MembersCountViewModel;

import app.board.SessionManager;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CallNowFragment extends BaseFragment implements InviteView, ContactListController.ContactListListener {
    public static String className = CallNowFragment.class.getName();
    private boolean showCallTopic;
    private TextView callTopicView;
    private EditText meetNumberEdit;
    private TextView alertView;
    private InviteeContactsView meetingPresenter;
    private ContactListController contactController;
    protected LinearLayout membersLayout;
    private Toolbar toolbar;
    List<EntityVO> invitees = null;
    private MenuItem startItem;
    private SwitchMaterial allVideoSwitch;
    private String defaultTopic;
    private MembersCountViewModel viewModel;

    /**
     * Returns the binder stored under the UserBinderVO argument, unwrapped from its parcel.
     * Returns null when there are no arguments or no such key.
     */
    private UserBinder getUserBinder() {
        if (getArguments() != null) {
            if (getArguments().containsKey("UserBinderVO")) {
                UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
                return userBinderVO.toUserBinder();
            }
        }
        return null;
    }

    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Builds a call-now request and hands it to the presenter with the topic and the controller's
     * contacts. An empty topic field falls back to defaultTopic, so the meeting still gets a name.
     * The keyboard is hidden before the null checks, so it closes even when nothing is sent.
     */
    private void startMeeting() {
        String topic = meetNumberEdit.getText().toString();
        if (StringUtils.isEmpty(topic)) {
            topic = defaultTopic;
        }
        DimenUtil.hideSoftKeyboard(getHostActivity(), meetNumberEdit);
        if ((meetingPresenter == null) || (contactController == null)) {
            return;
        }
        CallLauncher.CallRequest request = new CallLauncher.CallRequest();
        request.callNow = true;
        // The switch counts only when canAllVideo() allows it; otherwise video is not forced on.
        request.forceVideoOn = canAllVideo() ? allVideoSwitch.isChecked() : false;
        request.userBinder = SessionManager.getInstance().getChatManager().getCurrentUserBinder();
        request.binder = getUserBinder();
        meetingPresenter.inviteContacts(topic, getUserBinder(), request, contactController.getContacts());
    }

    /**
     * All-video needs the chat manager's support and a user who is not restricted. Both the
     * switch's visibility and its effect on requests depend on this.
     */
    private boolean canAllVideo() {
        return SessionManager.getInstance().getChatManager().isAllVideoSupported() && !ProfileInteractorImpl.getInstance().getBinderInfo().isRestrictedUser();
    }

    /**
     * While a meeting is already in progress, an unable-to-start message is shown instead of
     * starting a second one.
     */
    private void startOrJoinMeeting() {
        if (LiveMeetManager.isMeetInProgress()) {
            showUnableDialog(false);
        } else {
            startMeeting();
        }
    }

    @Override
    public void onStartMeeting() {
        // Applies the same all-video rule as startMeeting, then navigates to the live meeting
        // screen.
        LiveMeetManager.getInstance().applyMeetFlags(true, canAllVideo()?allVideoSwitch.isChecked():false);
        BinderNavigator.navigateToLiveMeet(AppContext.getCurrentContext(), null);
    }

    private void showUnableDialog(boolean isJoin) {
        // isJoin picks the join or the start message; this screen only passes false.
        String msg = AppContext.getString(isJoin ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet);
        MXAlertDialog.showMessage(AppContext.getCurrentContext(), msg, null);
    }

    private void refreshMaxParticipantWarning() {
        // Fetches all members and shows a warning when their count is above the session cap. With
        // a cap of 50 and 51 members, the alert shows the message followed by (51/50). A cap of
        // zero or less hides the warning. Errors are ignored, so the warning keeps its last state.
        viewModel.fetchAllUsers2(new Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> allMembers) {
                long usersMax = UserCapUtil.getSessionUsersMax();
                if (usersMax > 0 && allMembers.size() > usersMax) {
                    alertView.setText(String.format(Locale.getDefault(), "%s (%d/%d)",
                            getString(R.string.This_meeting_exceeds_maximum_number_of_participants),
                            allMembers.size(), usersMax));
                    alertView.setVisibility(View.VISIBLE);
                } else {
                    alertView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    @Override
    public void onCallUser(UserBase userBase) {
        Bundle bundle = new Bundle();
        // Opens the meeting screen for a one-to-one call, with the peer wrapped as a UserImpl
        // under call_peer_user.
        bundle.putParcelable("call_peer_user", new UserImpl(userBase));
        BinderNavigator.navigateToMeet(getContext(), null, bundle);
    }

    @Override
    public void onConnecting() {
        ProgressHudManager.showProgress(getHostActivity(), AppContext.getString(R.string.Connecting));
    }

    @Override
    public void onStarting() {
        ProgressHudManager.showProgress(getHostActivity(), AppContext.getString(R.string.Starting));
    }

    @Override
    public void onClose() {
        // Closes the soft keyboard before the host activity finishes.
        DimenUtil.hideSoftKeyboard(getHostActivity(), meetNumberEdit);
        getHostActivity().finish();
    }

    @Override
    public void onMemberRemoved(ContactInfo contact) {
        // Keeps the view model's member count in step with the controller's list, then checks the
        // limit again.
        viewModel.removeMember(contact);
        refreshMaxParticipantWarning();
    }

    @Override
    public void onContactsAdded(List<ContactInfo> contactInfoList) {
        // Replaces the shown list. Passing true enables long-press removal and appends the invite
        // row.
        contactController.setContacts(contactInfoList, true);
        meetingPresenter.showContacts(contactController.getContacts());
        refreshMaxParticipantWarning();
    }

    @Override
    public void onContactsChanged(List<ContactInfo> contacts) {
        if (contactController != null) {
            // Rebuilds the row views from the adapter's current items.
            contactController.refresh();
        }
    }

    @Override
    public void onInviteClick(View view) {
        // Returns without opening the picker when UserCapUtil reports the total users minus one as
        // near the meeting limit.
        if (UserCapUtil.checkMeetUsersNearLimit(true, viewModel.getTotalUsers() - 1)) {
            return;
        }
        // Merges the contacts held by the controller and by the presenter for the picker.
        // Duplicates between the two lists are not removed here.
        List<ContactInfo> filterContacts = new ArrayList<>();
        filterContacts.addAll(contactController.getContacts());
        filterContacts.addAll(meetingPresenter.getContacts());
        Intent intent = InviteActivity.newIntent(getHostActivity(),
                filterContacts,
                true,
                meetingPresenter.canManageMeet(),
                23);
        intent.putParcelableArrayListExtra("initial_members",
                new ArrayList<>(viewModel.getSelectedParcelables()));
        // Request code 100 is matched in onActivityResult.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // Picked contacts go to the controller, the presenter and the view model so
                    // that rows, invitations and the member count agree. The warning is refreshed
                    // even when no list came back.
                    ArrayList<ContactInfo> contacts = data.getParcelableArrayListExtra("contacts");
                    if (contacts != null) {
                        contactController.addContactsAndRefresh(contacts);
                        meetingPresenter.showContacts(contacts);
                        viewModel.addMembers(contacts);
                    }
                    refreshMaxParticipantWarning();
                }
                break;
            default:
                // Any other request code is left to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without arguments, the topic and member views are shown, there are no preset invitees,
        // and the topic is built from the user's name below.
        if (getArguments() != null) {
            showCallTopic = getArguments().getBoolean("is_show_call_topic", false);
            if (getArguments().containsKey("invitees")) {
                invitees = Parcels.unwrap(getArguments().getParcelable("invitees"));
            }
            defaultTopic = getArguments().getString("arg_default_meet_topic", "");
        }
        contactController = new ContactListController(getHostActivity(), 0, false, this);
        contactController.setCheckable(false);
        // With no default topic supplied, the _Meet string is filled with the user's first name.
        // The full name is used when the first name is empty.
        if (TextUtils.isEmpty(defaultTopic)) {
            String fName = ProfileInteractorImpl.getInstance().getBinderInfo().getFirstName();
            if (TextUtils.isEmpty(fName)) {
                fName = ProfileInteractorImpl.getInstance().getBinderInfo().getName();
            }
            defaultTopic = AppContext.formatString(R.string._Meet, fName);
        }

        // The presenter gets the invitees from the arguments first, and the view model then reads
        // them back as its starting member list.
        meetingPresenter = new MeetInvitePresenter();
        ((MeetInvitePresenter) meetingPresenter).setData(invitees);
        // Scoping to the host activity shares this view model with anything else in that activity
        // that asks for MembersCountViewModel.
        viewModel = ViewModelProviders.of(getHostActivity(), AppViewModelFactory.getInstance2(AppContext.getInstance().getApplication()))
                .get(MembersCountViewModel.class);
        viewModel.setInitialMemberList2(meetingPresenter.getInvitees(), null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.mep_fragment_call_now, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.tool_bar);
        setupToolbar();
        alertView = view.findViewById(R.id.tv_meet_alert);
        callTopicView = view.findViewById(R.id.tv_call_topic);
        // When showCallTopic is true, the topic label, topic field and member list are all hidden.
        // The controller then gets no container and builds no rows.
        callTopicView.setVisibility(showCallTopic ? View.GONE : View.VISIBLE);
        meetNumberEdit = view.findViewById(R.id.et_meet_number);
        meetNumberEdit.setVisibility(showCallTopic ? View.GONE : View.VISIBLE);
        meetNumberEdit.setText(defaultTopic);
        membersLayout = view.findViewById(R.id.layout_members);
        membersLayout.setVisibility(showCallTopic ? View.GONE : View.VISIBLE);
        if (!showCallTopic) {
            contactController.attachContainer(membersLayout);
        }
        allVideoSwitch = view.findViewById(R.id.all_video_switch);
        allVideoSwitch.setVisibility(canAllVideo() ? View.VISIBLE : View.GONE);
        // The listener is set before setChecked, so restoring a saved true value writes it back
        // under the same per-user key.
        allVideoSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPrefsUtils.put(getContext(), AppContext.getUserContext().getVideoOnPrefKey(), isChecked);
                    }
                }
        );
        allVideoSwitch.setChecked((Boolean) SharedPrefsUtils.get(getContext(), AppContext.getUserContext().getVideoOnPrefKey(), Boolean.FALSE));
        View videoOnLayout = view.findViewById(R.id.video_on_layout);
        // The switch and its layout follow canAllVideo, so when all-video is unavailable the saved
        // choice is kept but not shown.
        videoOnLayout.setVisibility(canAllVideo() ? View.VISIBLE : View.GONE);
        if (meetingPresenter != null) {
            // Paired with detachView in onDestroyView.
            meetingPresenter.attachView(this);
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (meetingPresenter != null) {
            meetingPresenter.detachView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (meetingPresenter != null) {
            meetingPresenter.cleanup();
        }
        // Dismisses any progress HUD shown by onConnecting or onStarting for the host activity.
        ProgressHudManager.dismissForContext(getHostActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_call_now, menu);
        startItem = menu.findItem(R.id.menu_start);
        if (startItem != null) {
            // Tints the whole Start title with colorPrimary; 0 is the fallback colour when the
            // attribute is missing.
            SpannableString spannableStart = new SpannableString(AppContext.getString(R.string.Start));
            spannableStart.setSpan(
                    new ForegroundColorSpan(
                            MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)),
                    0,
                    spannableStart.length(),
                    0);
            startItem.setTitle(spannableStart);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_start) {
            // Tests the limit with total users minus one. If the limit is reached, the alert shows
            // the full total against the cap, for example 12 against 10 shows (12/10), and no
            // meeting starts.
            if (UserCapUtil.checkMeetUsersLimit(false, viewModel.getTotalUsers() - 1)) {
                long usersMax = UserCapUtil.getSessionUsersMax();
                long totalUsers = viewModel.getTotalUsers();
                MXAlertDialog.showAlert(AppContext.getCurrentContext(),
                        AppContext.getString(R.string.Unable_to_start),
                        String.format(Locale.getDefault(), "%s (%d/%d)",
                                AppContext.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting),
                                totalUsers, usersMax),
                        R.string.Dismiss, null);
            } else {
                startOrJoinMeeting();
            }
        } else if (itemId == android.R.id.home) {
            // The up arrow finishes the whole host activity.
            getHostActivity().finish();
        }
        // The base class result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the keyboard for the topic field after a 300 ms delay.
        DimenUtil.showSoftKeyboardDelayed(meetNumberEdit, getHostActivity(), 300L);
    }
}
