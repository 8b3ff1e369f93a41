/*
 * Shows the live meeting's participant list and lets the current user act on participants through
 * a toolbar Invite item and a per-row context menu. Roster data reaches the list adapter from two
 * sources: LiveData streams of a LiveMeetingViewModel, observed from onViewCreated, and callbacks
 * from a MeetParticipantPresenter that reach this fragment through the ParticipantView2 methods
 * after attachView. A row button or long press opens a context menu whose items depend on the
 * current user's host or presenter role, the participant's join, invite and audio state, and
 * feature flags. The selected item is routed by id to presenter calls, view model calls or sticky
 * events. The presenter is created in onCreate and cleaned up in onDestroy, and the float-view
 * refresh flag on LiveMeetManager is switched on and off in the same pair of callbacks.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetingViewModel;
import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.NetworkQualityMonitor;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import resource.Resource;

import app.binder.client.ApprovalStatus;
import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;
import app.board.SessionManager;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.config2.ConfigManager;
import app.deeplink.MeetUtils;
import app.util.AppViewModelFactory;
import app.util.ImageRecycler;
import app.util.UserCapUtil;

import galdaza.MeetFeatureConfig;
import galdaza.MeetStateHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.parceler.Parcels;

import core.AppContext;
import core.IntentActions;

/**
 * Acts as the presenter's view through ParticipantView2 and as the receiver of row-button clicks
 * from the expandable adapter, which it turns into context-menu requests.
 */
public class ParticipantFragment extends BaseFragment implements ParticipantView2,
        ExpandableAdapter.ChildButtonClickListener {
    private static final String TAG = ParticipantFragment.class.getSimpleName();

    /**
     * Created in onCreate and set to null in onDestroy after cleanup, which is why many handlers
     * test it before use.
     */
    private ParticipantView presenter;

    /**
     * Built in onViewCreated, then released through ImageRecycler and set to null in onDestroy;
     * the LiveData observers and the presenter's roster callbacks all change the list through it.
     */
    private ParticipantListAdapter2 adapter;
    private RecyclerView recyclerView;
    /**
     * Toolbar text item titled Invite; kept after inflation in onCreateOptionsMenu so its title
     * and visibility can be set there.
     */
    private MenuItem inviteMenuItem;
    /**
     * Set by the presenter through setMuteAllEnabled; when false, Mute All is left out of the
     * context menu even while the current user is in a call. It stays true until the presenter
     * changes it.
     */
    private boolean muteAllEnabled = true;

    /**
     * Scoped to this fragment through the app-wide factory; supplies the roster, waiting-room,
     * approval and block streams and performs the admit and block actions.
     */
    private LiveMeetingViewModel viewModel;


    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the inflated root in the base class's mRootView, which onViewCreated later
        // searches for the participant list.
        return mRootView = inflater.inflate(R.layout.fragment_meet_room_participant_list, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created before any view exists and initialized with null; attachView in
        // onViewCreated later connects it to this fragment.
        presenter = new MeetParticipantPresenter();
        presenter.initialize(null);
        // Turned on for the fragment's lifetime and turned back off in onDestroy.
        LiveMeetManager.getInstance().setFloatViewRefresh(true);

        // With this fragment as the owner, the view model survives configuration changes and is
        // cleared when the fragment is finally destroyed.
        viewModel = new ViewModelProvider(this, AppViewModelFactory.getInstance())
                .get(LiveMeetingViewModel.class);
    }

    @Override
    public void onDestroy() {
        // Image resources held by the adapter are released before the reference is dropped;
        // presenter callbacks that arrive later see a null adapter and skip their updates.
        ImageRecycler.release(adapter);
        adapter = null;

        // Cleanup runs once, and the null reference then stops the handlers that test it from
        // calling into a released presenter.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        // Undoes the flag set in onCreate before the base class finishes destruction.
        LiveMeetManager.getInstance().setFloatViewRefresh(false);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar becomes the action bar only when the host is an AppCompatActivity; otherwise
        // no options menu is requested here and the Invite item is not created.
        FragmentActivity activity = getHostActivity();
        if (activity instanceof AppCompatActivity) {
            Toolbar toolbar = view.findViewById(R.id.toolbar_meeting_participant);
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Requesting the options menu only once an action bar exists is what leads to
                // onCreateOptionsMenu building the Invite item.
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(v -> DimenUtil.goBack(getHostActivity()));
        }

        recyclerView = mRootView.findViewById(R.id.participant_list);
        // Layout manager that catches any exception thrown while laying out children and logs only
        // its message, so a layout failure does not propagate out of the RecyclerView.
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()) {
            @Override
            public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        adapter = new ParticipantListAdapter2(getHostActivity());
        // Row actions from the adapter: a remove request first asks for confirmation, while an
        // admit request sends the whole list of waiting users straight to the view model.
        adapter.setListener(new ParticipantListAdapter2.ParticipantActionListener() {
            @Override
            public void onRemoveRequested(RosterParticipant participant) {
                showRemoveConfirmDialog(requireContext(), participant);
            }

            @Override
            public void onAdmitRequested(List<RosterParticipant> participants) {
                viewModel.approveWaitingRoomUsers(participants);
            }
        });
        // Row buttons call back into onChildButtonClick, which opens the context menu for that
        // row.
        adapter.setChildButtonClickListener(this);
        recyclerView.setAdapter(adapter);

        // Registering the list lets long presses and onChildButtonClick build menus through
        // onCreateContextMenu, which expects a ContextMenuRecyclerView.ChildMenuInfo as menu info.
        registerForContextMenu(recyclerView);
        // Attached only after the adapter exists, because presenter callbacks such as
        // showParticipants and setListItems write into the adapter.
        if (presenter != null) {
            presenter.attachView(this);
        }
        // Observers are bound to the view lifecycle, so they stop with the view rather than the
        // fragment; the binder id to load comes from LiveMeetManager's current binder object.
        observeViewModel();
        viewModel.loadBinder(LiveMeetManager.getInstance().getBinderObject().getObjectId());
        viewModel.subscribeRoomUsers();
    }

    /**
     * Asks for confirmation before removing a participant; only the Remove button reaches
     * onRemoveConfirmed, and Cancel just dismisses the dialog.
     */
    private void showRemoveConfirmDialog(@NonNull Context context, RosterParticipant rosterParticipant) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.Remove_X, rosterParticipant.getName()))
                .setMessage(R.string.Once_removed_this_user_will_not_be_able_to_hoin_the_meeting_via_link)
                .setPositiveButton(R.string.Remove, (dialog, which) -> {
                    onRemoveConfirmed(rosterParticipant, dialog, which);
                })
                .setNegativeButton(R.string.Cancel, null);
        // Buttons exist only after show() creates the dialog; the Remove (positive) button is then
        // tinted with the theme's error color.
        Button negativeButton = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);
        negativeButton.setTextColor(MaterialColors.getColor(negativeButton, R.attr.colorError));
    }

    /**
     * Bind with view model
     */
    private void observeViewModel() {
        // Full roster lists and waiting-room events rebuild the groups, updated rosters only
        // trigger an adapter update, and deleted rosters are taken out of the list.
        viewModel.getRostersLiveData().observe(getViewLifecycleOwner(), this::onMemberListChanged);
        viewModel.getWaitingRoomEvents().observe(getViewLifecycleOwner(), this::onPresenterListChanged);
        viewModel.getUpdatedRostersLiveData().observe(getViewLifecycleOwner(), this::onRosterRefreshed);
        viewModel.getDeletedRostersLiveData().observe(getViewLifecycleOwner(), this::onTeamListChanged);
        viewModel.getApprovalStateLiveData().observe(getViewLifecycleOwner(), this::onInviteStateChanged);
        viewModel.getBlockStateLiveData().observe(getViewLifecycleOwner(), this::onRemoveStateChanged);
    }

    /**
     * Rebuilds the grouped list from the emitted roster list and then refreshes the visible rows.
     */
    private void onMemberListChanged(List<RosterParticipant> list) {
        adapter.rebuildGroups(list);
        adapter.refresh();
    }

    /**
     * Waiting-room events go through the same rebuild-and-refresh as roster list changes.
     */
    private void onPresenterListChanged(List<RosterParticipant> list) {
        adapter.rebuildGroups(list);
        adapter.refresh();
    }

    /**
     * The emitted list is not used; only adapter.update() runs.
     */
    private void onRosterRefreshed(List<RosterParticipant> list) {
        adapter.update();
    }

    /**
     * Only the emitted participants are passed for removal; no regrouping or refresh follows here.
     */
    private void onTeamListChanged(List<RosterParticipant> list) {
        adapter.removeParticipants(list);
    }

    /**
     * Shows progress while an approval request is in flight and hides it on completion or failure;
     * any other status leaves the indicator as it is, and failure shows no message.
     */
    private void onInviteStateChanged(@NonNull Resource resource) {
        Resource.Status status = resource.getStatus();
        if (status == Resource.Status.REQUESTING) {
            showProgress();
        } else if (status == Resource.Status.COMPLETED) {
            hideProgress();
        } else if (status == Resource.Status.FAILED) {
            hideProgress();
        }
    }

    /**
     * Same progress handling for the block requests started from the remove confirmation dialog.
     */
    private void onRemoveStateChanged(@NonNull Resource resource) {
        Resource.Status status = resource.getStatus();
        if (status == Resource.Status.REQUESTING) {
            showProgress();
        } else if (status == Resource.Status.COMPLETED) {
            hideProgress();
        } else if (status == Resource.Status.FAILED) {
            hideProgress();
        }
    }

    /**
     * The dialog and button arguments are unused; the confirmed participant is blocked through the
     * view model, not removed through the presenter.
     */
    private void onRemoveConfirmed(RosterParticipant rosterParticipant, DialogInterface dialog, int which) {
        viewModel.blockWaitingRoomUser(rosterParticipant);
    }

    /**
     * Group id given to every item this fragment adds, so onContextItemSelected can hand items of
     * any other group to super.
     */
    private static final int GROUP_CONTEXT_MENU = 13;

    /**
     * Item ids matched in onContextItemSelected; each id maps to one handler, and the values only
     * need to be distinct within the group.
     */
    private static final int MENU_ID_MUTE = 0;
    private static final int MENU_ID_MAKE_PRESENTER = 1;
    private static final int MENU_ID_MUTE_ALL = 2;
    private static final int MENU_ID_LEAVE_VOIP = 3;
    private static final int MENU_ID_UNMUTE = 5;
    private static final int MENU_ID_INVITE_AGAIN = 6;
    private static final int MENU_ID_MAKE_HOST = 7;
    private static final int MENU_ID_REMOVE_USER = 8;

    private static final int MENU_ID_CALL_USING_VOIP = 9;   // use internet to call
    private static final int MENU_ID_DIAL_IN = 10;           // use telephony to dial

    /**
     * Decides whether a participant can get any context menu item at all, judged from the current
     * user's own roster; a null participant or a missing own roster gives false. Example: an
     * attendee (neither host nor presenter) opening another joined attendee gets false, since the
     * role flags stay false and the self flags need itsMe; the same attendee opening their own
     * joined row gets true through myMuteEnabled or myUnmuteEnabled.
     */
    private boolean hasMenuOptions(RosterParticipant rosterParticipant) {
        boolean hasMenu = false;
        if (rosterParticipant == null) {
            return false;
        }
        RosterParticipant myInfo = LiveMeetManager.getInstance().getMyRoster();
        if (myInfo == null) {
            return false;
        }

        boolean hasHostPriv = myInfo.isHost();
        boolean isPresenter = myInfo.isPresenter();
        boolean itsMe = rosterParticipant.isMyself();
        // not cleared below for participants who have not joined
        boolean myVoipActive = myInfo.isVoipJoined() && itsMe;

        boolean hasVoipPriv = false;
        boolean isVoipSelfMuteAll = false;
        boolean hasTelephonyPriv = false;
        boolean isTelephonySelfMuteAll = false;

        // As host or presenter: the VoIP flag needs host rights over a non-host target, and the
        // telephony flag needs a target who is not a presenter.
        if (hasHostPriv || isPresenter) {
            // I'm the host or presenter
            hasVoipPriv = hasHostPriv && !rosterParticipant.isHost();
            hasTelephonyPriv = !rosterParticipant.isPresenter();

            isVoipSelfMuteAll = rosterParticipant.isVoipJoined() && !rosterParticipant.isVoipMuted() && !itsMe && myInfo.isVoipJoined();
            isTelephonySelfMuteAll = myInfo.isVoipJoined();
        }

        boolean myMuteEnabled = itsMe && myInfo.isVoipJoined();
        boolean myUnmuteEnabled = itsMe && !myInfo.isVoipJoined();

        // participant has not joined the meeting
        if (!rosterParticipant.isJoined()) {
            hasVoipPriv = false;
            isVoipSelfMuteAll = false;
            hasTelephonyPriv = false;
            isTelephonySelfMuteAll = false;
            myMuteEnabled = false;
            myUnmuteEnabled = false;
        }

        // invite again those who did not respond or left
        boolean hasInvitePri = false;
        // Example: a participant who has not joined and is in LEFT state sets this flag; one in
        // WAIT_FOR_RESPONSE does not, although addContextMenuItems offers Invite again for that
        // state when some other flag opens the menu.
        if (!rosterParticipant.isJoined()) {
            if (rosterParticipant.getInviteState() == RosterParticipant.InviteState.NO_RESPONSE ||
                    rosterParticipant.getInviteState() == RosterParticipant.InviteState.LEFT) {
                hasInvitePri = true;
            }
        }
        // Any single true flag is enough to open the menu.
        if (hasVoipPriv || hasTelephonyPriv || isVoipSelfMuteAll || myVoipActive ||
                isTelephonySelfMuteAll || myMuteEnabled || myUnmuteEnabled || hasInvitePri) {
            hasMenu = true;
        }
        return hasMenu;
    }

    /**
     * Fills the menu in two branches: attendees get only self-service audio items on their own
     * row, while hosts and presenters get role, removal and audio-control items for joined
     * participants. Host and presenter state come from LiveMeetManager here, whereas
     * hasMenuOptions reads them from the current user's roster. Invite again is decided first and
     * so applies in both branches.
     */
    protected void addContextMenuItems(ContextMenu menu, RosterParticipant rosterParticipant, int groupId) {
        if (rosterParticipant == null || !hasMenuOptions(rosterParticipant)) {
            return;
        }
        RosterParticipant.InviteState iState = rosterParticipant.getInviteState();
        // Invite again is offered to participants who have not joined and are in no-response, left
        // or still-waiting state, except rosters whose type is 20.
        if (!rosterParticipant.isJoined() && (iState == RosterParticipant.InviteState.NO_RESPONSE ||
                iState == RosterParticipant.InviteState.LEFT ||
                iState == RosterParticipant.InviteState.WAIT_FOR_RESPONSE) &&
                rosterParticipant.getRosterType() != 20) {
            menu.add(groupId, MENU_ID_INVITE_AGAIN, 0, R.string.Invite_again);
        }

        boolean hasHostPriv = LiveMeetManager.getInstance().isHost();
        boolean isPresenter = LiveMeetManager.getInstance().isPresenter();
        // Example: an attendee on VoIP and muted gets Unmute only when attendee unmute is allowed,
        // plus Leave Audio; on telephony and muted, only that possible Unmute, since there is no
        // leave item for telephony.
        if (!hasHostPriv && !isPresenter) {
            if (rosterParticipant.isMyself()) {
                if (rosterParticipant.isVoipJoined()) {
                    if (rosterParticipant.isVoipMuted()) {
                        if (MeetFeatureConfig.isAttendeeUnmuteAllowed()) {
                            menu.add(groupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(groupId, MENU_ID_MUTE, 0, R.string.Mute);
                    }
                    menu.add(groupId, MENU_ID_LEAVE_VOIP, 0, R.string.Leave_Audio);
                } else if (rosterParticipant.isTelephonyJoined()) {
                    if (rosterParticipant.isTelephonyMuted()) {
                        if (MeetFeatureConfig.isAttendeeUnmuteAllowed()) {
                            menu.add(groupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(groupId, MENU_ID_MUTE, 0, R.string.Mute);
                    }
                } else { // not in call at present: call using VOIP / telephony
                    if (MeetFeatureConfig.isVoipAvailable()) {
                        menu.add(groupId, MENU_ID_CALL_USING_VOIP, 0, R.string.Call_using_Internet_Audio);
                    }
                    // Dial-in needs both the telephony feature and
                    // LiveMeetManager.isIxvaLorAvailable().
                    if (MeetFeatureConfig.isTelephonyAvailable() && LiveMeetManager.getInstance().isIxvaLorAvailable()) {
                        menu.add(groupId, MENU_ID_DIAL_IN, 0, R.string.Dial_in);
                    }
                }
            }
            // if I am an attendee, only I can make voip/telephony calls on my own.
            return;
        }

        // I'm the host or presenter
        boolean inCallStatus = false;
        // Hosts and presenters get nothing beyond Invite again for participants who have not
        // joined.
        if (rosterParticipant.isJoined()) {
            // only the host can make someone else host
            if (hasHostPriv &&
                    !rosterParticipant.isHost() &&
                    ConfigManager.getInstance().isEnabled(R.bool.enable_make_host) &&
                    !rosterParticipant.isCallInvitee()
                    ) {
                menu.add(groupId, MENU_ID_MAKE_HOST, 0, R.string.make_host);
            }

            if (!rosterParticipant.isPresenter()) {
                // Make Presenter is offered by hosts and presenters alike, but never for call
                // invitees or for rows that already present.
                if (!rosterParticipant.isCallInvitee()) menu.add(groupId, MENU_ID_MAKE_PRESENTER, 0, R.string.Make_Presenter);
            }

            // Remove needs host rights, the binder's permission to remove members, and a row other
            // than my own.
            if (hasHostPriv && LiveMeetManager.getInstance().getBinderObject().canRemoveMembers()
                    && !rosterParticipant.isMyself()) {
                menu.add(groupId, MENU_ID_REMOVE_USER, 0, R.string.Remove);
            }


            RosterParticipant myRosterParticipant = LiveMeetManager.getInstance().getMyRoster();
            if (myRosterParticipant != null &&
                    (myRosterParticipant.isVoipJoined() || myRosterParticipant.isTelephonyJoined())) {
                inCallStatus = true;
                if (muteAllEnabled) menu.add(groupId, MENU_ID_MUTE_ALL, 0, R.string.Mute_All);
            }

            // At most one Mute is added here; VoIP is tested first, and telephony only when the
            // VoIP test fails.
            if (inCallStatus && rosterParticipant.isVoipJoined() && !rosterParticipant.isVoipMuted()) {
                menu.add(groupId, MENU_ID_MUTE, 0, R.string.Mute);
            } else if (inCallStatus && rosterParticipant.isTelephonyJoined() && !rosterParticipant.isTelephonyMuted()) {
                menu.add(groupId, MENU_ID_MUTE, 0, R.string.Mute);
            }

            if (rosterParticipant.isMyself()) {
                if (rosterParticipant.isVoipJoined()) { // voip
                    if (rosterParticipant.isVoipMuted()) {
                        menu.add(groupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                    }
                    menu.add(groupId, MENU_ID_LEAVE_VOIP, 0, R.string.Leave_Audio);
                } else if (rosterParticipant.isTelephonyJoined()) { // telephony
                    if (rosterParticipant.isTelephonyMuted()) {
                        menu.add(groupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                    }
                } else { // not in call: call using voip / telephony dial-in
                    if (MeetFeatureConfig.isVoipAvailable()) {
                        menu.add(groupId, MENU_ID_CALL_USING_VOIP, 0, R.string.Call_using_Internet_Audio);
                    }

                    if (MeetFeatureConfig.isTelephonyAvailable() && LiveMeetManager.getInstance().isIxvaLorAvailable()) {
                        menu.add(groupId, MENU_ID_DIAL_IN, 0, R.string.Dial_in);
                    }
                }
            } else { // not me
                // Unmuting others depends on role-specific flags: a host needs host unmute
                // enabled, a presenter needs presenter unmute enabled. Example: a presenter who is
                // not host, with presenter unmute disabled, sees Mute for unmuted others but never
                // Unmute.
                boolean canSelfUnmute = (hasHostPriv && MeetFeatureConfig.isHostUnmuteEnabled())
                        || (isPresenter && MeetFeatureConfig.isPresenterUnmuteEnabled());

                if (canSelfUnmute) {
                    if (inCallStatus && rosterParticipant.isVoipJoined() && rosterParticipant.isVoipMuted()) {
                        menu.add(groupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                    } else if (inCallStatus && rosterParticipant.isTelephonyJoined() && rosterParticipant.isTelephonyMuted()) {
                        menu.add(groupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                    }
                }
            }
        }
    }

    /**
     * Resolves the row from the menu info's position; nothing is added for a missing row, the
     * invite placeholder item, or a participant whose approval is still pending.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Assumes the list supplies ContextMenuRecyclerView.ChildMenuInfo; any other menu info
        // throws ClassCastException, and null fails when the position is read.
        ContextMenuRecyclerView.ChildMenuInfo mInfo = (ContextMenuRecyclerView.ChildMenuInfo) menuInfo;
        int childPosition = mInfo.position;
        RosterParticipant rosterParticipant = adapter.getChildAt(childPosition);
        if (rosterParticipant == null || rosterParticipant == ParticipantGridAdapter.inviteItem) {
            return;
        }
        if (rosterParticipant.getApprovalStatus() == ApprovalStatus.pending) {
            return; // user unable to make operations
        }
        int groupId = GROUP_CONTEXT_MENU;
        addContextMenuItems(menu, rosterParticipant, groupId);
    }

    /**
     * When a global meet callback is registered, the reinvite is handed to it as an event with the
     * session key, meet URL and the participant's org and unique ids; only without that callback
     * does the presenter send the invite itself. The row is looked up again by the position saved
     * when the menu opened.
     */
    private void onInviteAgain(ContextMenuRecyclerView.ChildMenuInfo mInfo) {
        LiveMeetManager.logSession("User Action", "onInviteAgain of ParticipantFragment");
        RosterParticipant rosterParticipant = adapter.getChildAt(mInfo.position);
        if (MeetStateHolder.getCallback() != null) {
            String url = LiveMeetManager.getInstance().getMeetUrl();
            String sessionKey = LiveMeetManager.getInstance().getSessionKey();

            String orgId = rosterParticipant.getOrgId();
            String uniqueId = rosterParticipant.getUniqueId();

            // Identifies the invitee to the callback by organization id and unique id only.
            Bundle args = new Bundle();
            args.putString("KEY_ORG_ID", orgId);
            args.putString("KEY_UNIQUE_ID", uniqueId);

            MeetStateHolder.getCallback().onEvent(sessionKey, url, args);
            Log.i(TAG, "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}", sessionKey, url, orgId, uniqueId);
        } else {
            if (presenter != null) {
                presenter.inviteAgain(rosterParticipant);
            }
        }
    }

    /**
     * Leaves the current user's VoIP audio; the row is not needed because this item is only added
     * on my own row.
     */
    private void onLeaveVoip() {
        LiveMeetManager.logSession("User Action", "onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    /**
     * Passes the selected row to the presenter for host transfer when a participant still exists
     * at the saved position.
     */
    private void onMakeHost(ContextMenuRecyclerView.ChildMenuInfo mInfo) {
        LiveMeetManager.logSession("User Action", "onMakeHost of ParticipantFragment");
        RosterParticipant rosterParticipant = adapter.getChildAt(mInfo.position);
        if (rosterParticipant != null) {
            presenter.makeHost(rosterParticipant);
        }
    }

    private void onMakePresenter(ContextMenuRecyclerView.ChildMenuInfo mInfo) {
        LiveMeetManager.logSession("User Action", "onMakePresenter of ParticipantFragment");
        RosterParticipant rosterParticipant = adapter.getChildAt(mInfo.position);
        if (presenter != null) {
            presenter.makePresenter(rosterParticipant);
        }
    }

    /**
     * My own row goes to muteMyself and any other row to mute; the row is looked up again by the
     * saved position.
     */
    private void onMute(ContextMenuRecyclerView.ChildMenuInfo mInfo) {
        LiveMeetManager.logSession("User Action", "onMute of ParticipantFragment");
        RosterParticipant rosterParticipant = adapter.getChildAt(mInfo.position);
        if (presenter != null) {
            if (rosterParticipant.isMyself()) {
                presenter.muteMyself();
            } else {
                presenter.mute(rosterParticipant);
            }
        }
    }

    /**
     * Mute All ignores which row the menu was opened on.
     */
    private void onMuteAllButtonPressed() {
        LiveMeetManager.logSession("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    /**
     * Removal from the context menu goes through the presenter without a confirmation dialog,
     * unlike the adapter's remove action, which confirms and then blocks through the view model.
     */
    private void onRemoveUser(ContextMenuRecyclerView.ChildMenuInfo mInfo) {
        RosterParticipant rosterParticipant = adapter.getChildAt(mInfo.position);
        if (presenter != null) {
            presenter.removeUser(rosterParticipant);
        }
    }

    /**
     * Re-checks the same role flags used to build the menu; if they no longer hold, unmuting
     * another participant does nothing.
     */
    private void onUnmute(ContextMenuRecyclerView.ChildMenuInfo mInfo) {
        LiveMeetManager.logSession("User Action", "onUnmute of ParticipantFragment");
        RosterParticipant rosterParticipant = adapter.getChildAt(mInfo.position);
        RosterParticipant myRoster = LiveMeetManager.getInstance().getMyRoster();
        if (presenter != null) {
            if (rosterParticipant.isMyself()) {
                presenter.unmuteMyself();
            } else {
                // Example: as host with host unmute enabled the unmute call runs; as a presenter
                // only, with presenter unmute disabled, it is skipped.
                if (myRoster.isHost() && (MeetFeatureConfig.isHostUnmuteEnabled()) ||
                        (myRoster.isPresenter() && (MeetFeatureConfig.isPresenterUnmuteEnabled()))) {
                    presenter.unmute(rosterParticipant);
                }
            }
        }
    }

    /**
     * Inflates a single text item, tints its Invite title with the theme's primary color, and then
     * hides it unless every invite condition below holds.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_branding_text, menu);
        inviteMenuItem = menu.findItem(R.id.menu_item_text);
        SpannableString text = new SpannableString(AppContext.getString(R.string.Invite));
        text.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)), 0, text.length(), 0);
        inviteMenuItem.setTitle(text);

        boolean hideInvite = true;
        boolean hasHostPriv = LiveMeetManager.getInstance().hasHostPrivilege();

        if (MeetFeatureConfig.isInviteAllowed() && ProfileInteractorImpl.getInstance().getBinderInfo().isInternalInviteAllowed()) {
            if (MeetFeatureConfig.isGuestInviteEnabled() || !hasHostPriv) {
                if (presenter == null || !presenter.isInviteRestricted()) {
                    hideInvite = false;
                }
            }
        }

        // Compares the session provider's name with a fixed string; for that provider the item
        // also needs a LiveMeetManager action listener to stay visible.
        boolean isSDK = "Belrazo SDK".equals(AppContext.getInstance().getSessionConfig().getProvider().getName());
        if (hideInvite || (isSDK && LiveMeetManager.getActionListener() == null)) {
            inviteMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_item_text) {
            // invite
            onInviteClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tries three invite routes in order and stops at the first that applies: the session
     * controller's invite listener, then the LiveMeetManager action listener with the fetched
     * Meet, and otherwise a local INVITE_MEMBERS broadcast carrying the current members and
     * waiting users.
     */
    protected void onInviteClicked() {
        // Returns early when the limit check returns true; the count passed is the binder's member
        // count minus one, so 6 members pass 5.
        if (UserCapUtil.checkSessionUsersReachedLimit(true, LiveMeetManager
                .getInstance().getBinderObject().getMembers().size() - 1)) {
            return;
        }

        String meetKey = LiveMeetManager.getInstance().getSessionKey();
        MeetSessionControllerImpl sc = ((MeetSessionControllerImpl) ActionListenerManager.getInstance().
                getObject(meetKey, "MeetSessionController"));

        if (sc != null && sc.getInviteMemberActionListener() != null) {
            sc.getInviteMemberActionListener().onAction(null, null);
            return;
        }

        if (LiveMeetManager.getActionListener() != null) {
            Log.i(TAG, "click invite: notify callback");
            // The Meet is fetched asynchronously, and on error the listener is still called with a
            // null Meet, so it runs in both outcomes.
            LiveMeetManager.getInstance().getMeetObj(new Callback<Meet>() {
                @Override
                public void onCompleted(Meet obj) {
                    LiveMeetManager.getActionListener().onAction(null, obj);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    LiveMeetManager.getActionListener().onAction(null, null);
                }
            });
            return;
        }

        // Waiting users stay an empty list when there is no presenter.
        List<BoardUser> roomUsers = LiveMeetManager.getInstance().getBinderObject().getMembers();
        List<BoardUser> waitingItems = new ArrayList<>();
        if (presenter != null) {
            waitingItems = presenter.getWaitingUsers();
        }

        Bundle extras = new Bundle();
        boolean enable_private_meeting = MeetUtils.canManageEntity(
                LiveMeetManager.getInstance().getBinderObject());

        List<MeetingParticipant> participants = LiveMeetManager.getInstance().getParticipants();
        List<Parcelable> bundles = new ArrayList<>();

        // The already-invited list is sent only when at least one participant exists, and waiting
        // users join it only in that case; call invitees are left out.
        if (participants != null && !participants.isEmpty()) {
            ArrayList<EntityVO> userVOList = new ArrayList<>();
            for (MeetingParticipant participant : participants) {
                if (participant instanceof RosterParticipant) {
                    RosterParticipant rosterParticipant = (RosterParticipant) participant;
                    if (!rosterParticipant.isCallInvitee()) {
                        EntityVO userObjectVO = new UserObjectVO();
                        userObjectVO.setItemId(rosterParticipant.getId());
                        userObjectVO.setObjectId(rosterParticipant.getObjectId());
                        userVOList.add(userObjectVO);
                    }
                }
            }
            for (BoardUser member : waitingItems) {
                EntityVO userObjectVO = new UserObjectVO();
                userObjectVO.setItemId(member.getId());
                userObjectVO.setObjectId(member.getObjectId());
                userVOList.add(userObjectVO);
            }
            extras.putParcelable("extra_invited_members", Parcels.wrap(userVOList));
        }

        // Initial members are each binder member as a BinderMemberVO followed by each waiting
        // user's team as a UserTeamVO, all wrapped with Parceler.
        for (BoardUser roomUser : roomUsers) {
            BinderMemberVO vo = BinderMemberVO.from(roomUser);
            bundles.add(Parcels.wrap(vo));
        }
        for (BoardUser waitingUser : waitingItems) {
            UserTeamVO userTeamVO = UserTeamVO.from(waitingUser.getTeam());
            bundles.add(Parcels.wrap(userTeamVO));
        }
        extras.putBoolean("invite_support_email", true);
        extras.putBoolean("invite_enable_private_meeting", enable_private_meeting);
        extras.putParcelableArrayList("initial_members", new ArrayList<>(bundles));

        // Sent through LocalBroadcastManager, so only receivers registered in this app process get
        // it; invite_type 5 is passed as is.
        Intent intent = new Intent(IntentActions.INVITE_MEMBERS);
        intent.putExtra("invite_type", 5);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    //---------------------------------------------------------------
    // View methods
    //---------------------------------------------------------------
    @Override // ParticipantView2
    public void showParticipants(List<MeetingParticipant> participants) {
        // Every element must be a RosterParticipant or the cast throws ClassCastException; the
        // items are appended through addParticipants rather than regrouped.
        List<RosterParticipant> items = new ArrayList<>();
        for (MeetingParticipant participant : participants) {
            RosterParticipant rosterParticipant = (RosterParticipant) participant;
            items.add(rosterParticipant);
        }
        if (adapter != null) {
            adapter.addParticipants(items);
        }
    }

    @Override // ParticipantView2
    public void onRosterAdded(RosterParticipant rosterParticipant) {
        // The participant is added to the list whether loading succeeds or fails, so only a null
        // roster or a missing presenter keeps it out.
        if (rosterParticipant == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
        } else {
            if (presenter != null) {
                presenter.loadParticipants(Arrays.asList(new MeetingParticipant[]{rosterParticipant}), new Callback<List<MeetingParticipant>>() {
                    @Override
                    public void onCompleted(List<MeetingParticipant> meetingParticipants) {
                        if (adapter != null) {
                            adapter.addParticipant(rosterParticipant);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        if (adapter != null) {
                            adapter.addParticipant(rosterParticipant);
                        }
                    }
                });
            }
        }
    }

    @Override // ParticipantView2
    public void onRosterRemoved(RosterParticipant meetingRoster) {
        if (meetingRoster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }

        // A roster id the adapter does not know is added as a new row; a known one only triggers
        // an update, and no row is removed here.
        if (adapter != null) {
            RosterParticipant rosterParticipant = adapter.findParticipantById(meetingRoster.getRosterId());
            if (rosterParticipant == null) {
                adapter.addParticipant(meetingRoster);
            } else {
                adapter.update();
            }
        }
    }

    @Override // ParticipantView2
    public void onRosterUpdated(RosterParticipant rosterParticipant) {
        // Null is ignored; the participant itself is not passed on, and the adapter updates as a
        // whole.
        if (rosterParticipant == null) {
            return;
        }
        if (adapter != null) {
            adapter.update();
        }
    }

    @Override // ParticipantView2
    public void showAudioStatus(List<NetworkQualityMonitor.NetworkQualityReport> reports) {

    }

    @Override // ParticipantView2
    public void onInviteSent() {
        DimenUtil.showMessage(getContext(), R.string.Invitation_has_been_sent);
    }

    @Override // ParticipantView2
    public void showMessage(int res) {
        Toast.makeText(getContext(), res, Toast.LENGTH_SHORT).show();
    }

    @Override // ParticipantView2
    public void showErrorMessage(int res) {
        // The message is resolved from the resource id first and shown in an alert dialog rather
        // than a toast.
        String msg = getString(res);
        MXAlertDialog.showAlert(getContext(), msg, null);
    }

    @Override // ParticipantView2
    public void refreshRoster() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Takes effect the next time a context menu is built; a menu already open is not changed.
     */
    @Override // ParticipantView2
    public void setMuteAllEnabled(boolean isEnable) {
        muteAllEnabled = isEnable;
    }

    @Override // ParticipantView2
    public void setListItems(List<MeetingParticipant> participants) {
        // Unlike showParticipants, replaces the grouping and then reports an insertion of every
        // group starting at position 0.
        List<RosterParticipant> items = new ArrayList<>();
        for (MeetingParticipant participant : participants) {
            RosterParticipant rosterParticipant = (RosterParticipant) participant;
            items.add(rosterParticipant);
        }
        if (adapter != null) {
            adapter.rebuildGroups(items);
            adapter.insertItems(0, adapter.getGroupCount());
        }
    }

    @Override // ExpandableAdapter.ChildButtonClickListener
    public void onChildButtonClick(ExpandableAdapter adapter, ParticipantViewHolder holder, int groupPosition, int childPosition, View view) {
        // Opens the context menu for the tapped row's view, which goes through onCreateContextMenu
        // just like a long press; ignored before the list is set up.
        if (recyclerView == null) return;
        recyclerView.showContextMenuForChild(view);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Items of any other group go to super untouched.
        if (item.getGroupId() != GROUP_CONTEXT_MENU) {
            return super.onContextItemSelected(item);
        }
        // The menu info saved when the menu opened carries the row position that each handler uses
        // to look the participant up again.
        ContextMenuRecyclerView.ChildMenuInfo mInfo = (ContextMenuRecyclerView.ChildMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case MENU_ID_MUTE:
                onMute(mInfo);
                return true;
            case MENU_ID_MUTE_ALL:
                onMuteAllButtonPressed();
                return true;
            case MENU_ID_MAKE_PRESENTER:
                onMakePresenter(mInfo);
                return true;
            case MENU_ID_MAKE_HOST:
                onMakeHost(mInfo);
                return true;
            case MENU_ID_LEAVE_VOIP:
                onLeaveVoip();
                return true;
            case MENU_ID_UNMUTE:
                onUnmute(mInfo);
                return true;
            case MENU_ID_INVITE_AGAIN:
                onInviteAgain(mInfo);
                return true;
            case MENU_ID_REMOVE_USER:
                onRemoveUser(mInfo);
                return true;
            // The call options only log and post a sticky event with the code paired to each
            // choice; the selected row is not used.
            case MENU_ID_CALL_USING_VOIP:
                LiveMeetManager.logSession("User Action", "onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                StickyEventManager.postEvent(new StickyEventManager.EmptyEvent(4097));
                return true;
            case MENU_ID_DIAL_IN:
                LiveMeetManager.logSession("User Action", "onParticipantFragment: MENU_ID_DIAL_IN");
                StickyEventManager.postEvent(new StickyEventManager.EmptyEvent(4098));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
}
