/*
 * Shows the live meeting's roster in a list and turns a tap on a row into a context menu of audio,
 * role and invite actions for that participant. The subclass supplies the adapter in
 * onViewCreated, where the MeetParticipantPresenter created in onCreate is attached to this view;
 * it is detached in onDestroyView and cleaned up in onDestroy. The ParticipantView2 callbacks
 * (setListItems, onRosterAdded, onRosterUpdated, onRosterRemoved, refreshRoster) keep the adapter
 * in step with the roster. addParticipantMenuItems picks the offered items from the local user's
 * role and the target's online, invite and audio state, and onContextItemSelected routes the
 * choice to the presenter, a sticky event or an invite callback.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.IntentActions;
import app.callback.Callback;
import app.config2.ConfigManager;
import app.deeplink.MeetUtils;
import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;
import app.util.ImageRecycler;
import app.util.UserCapUtil;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.KnockInMeetDialog;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.NetworkQualityMonitor;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import galdaza.MeetFeatureConfig;
import galdaza.MeetStateHolder;

import org.parceler.Parcels;

public abstract class BaseParticipantFragment extends BaseFragment implements
        ParticipantView2, AdapterView.OnItemClickListener
{

    private static final String TAG = BaseParticipantFragment.class.getSimpleName();

    /**
     * Item ids for the participant context menu; onContextItemSelected switches on these values,
     * so each must stay distinct.
     */
    private static final int MENU_ID_MUTE = 0;
    private static final int MENU_ID_MAKE_PRESENTER = 1;
    private static final int MENU_ID_MUTE_ALL = 2;
    private static final int MENU_ID_LEAVE_VOIP = 3;
    private static final int MENU_ID_UNMUTE = 5;
    private static final int MENU_ID_INVITE_AGAIN = 6;
    private static final int MENU_ID_MAKE_HOST = 7;
    private static final int MENU_ID_REMOVE = 8;
    private static final int MENU_ID_CALL_USING_VOIP = 9;
    private static final int MENU_ID_DIAL_IN = 10;

    /**
     * Built by the subclass in onViewCreated and set to null in onDestroy; most roster callbacks
     * check for null, so calls outside that window do nothing.
     */
    private ParticipantListAdapter adapter;
    /**
     * Created in onCreate, attached once the list exists, detached when the view is destroyed, and
     * cleaned up and cleared in onDestroy.
     */
    private ParticipantView presenter;
    protected AbsListView listView;

    private boolean active;

    /**
     * Looked up by session key in onCreate and may be null, in which case meetSessionConfig stays
     * null as well.
     */
    protected MeetSessionControllerImpl meetSessionController;

    /**
     * When null, addParticipantMenuItems treats inviting participants as allowed.
     */
    protected MeetSessionConfig meetSessionConfig;

    /**
     * Dismissed and cleared when the view is destroyed, or when PMR is enabled and the local
     * user's roster arrives without the host role.
     */
    private KnockInMeetDialog knockInDialog;

    private List<RosterParticipant> participants = new ArrayList<>();

    private void muteAll() {
        LiveMeetManager.logSession("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    /**
     * Takes the participant from the menu info's row position; does nothing without a presenter.
     */
    private void removeParticipant(AdapterView.AdapterContextMenuInfo menuInfo) {
        RosterParticipant roster = (RosterParticipant) listView.getItemAtPosition(menuInfo.position);
        if (presenter != null) {
            presenter.removeParticipant(roster);
        }
    }

    /**
     * Unmuting yourself is always passed on; unmuting someone else goes through only for a host
     * with host unmute enabled or a presenter with presenter unmute enabled, and is otherwise
     * dropped.
     */
    private void unmuteParticipant(AdapterView.AdapterContextMenuInfo menuInfo) {
        LiveMeetManager.logSession("User Action", "onUnmute of ParticipantFragment");
        RosterParticipant roster = (RosterParticipant) listView.getItemAtPosition(menuInfo.position);
        RosterParticipant myRoster = LiveMeetManager.getInstance().getMyRoster();
        if (presenter != null) {
            if (roster.isMyself()) {
                presenter.unmuteMyself();
            } else if ((myRoster.isHost() && MeetFeatureConfig.isHostUnmuteEnabled()) ||
                    (myRoster.isPresenter() && MeetFeatureConfig.isPresenterUnmuteEnabled())) {
                presenter.unmuteParticipant(roster);
            }
        }
    }

    /**
     * Returns true at the first adapter item that is JOINED and in either telephony or a VoIP
     * channel; returns false when the adapter is null or empty. This decides whether Mute All is
     * offered.
     */
    private boolean hasActiveAudioParticipant() {
        boolean flag = false;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                RosterParticipant participant = adapter.getItem(i);
                if (participant.getInviteState() == RosterParticipant.InviteState.JOINED &&
                        (participant.isInTelephonySession() || participant.isInVoipChannel()))
                    return true;
            }
        }

        return flag;
    }

    /**
     * Dismissal allows state loss, so it still works after the activity has saved its state during
     * teardown; any exception is printed so teardown goes on.
     */
    private void dismissKnockInDialog() {
        try {
            if (knockInDialog != null) {
                knockInDialog.dismissAllowingStateLoss();
                knockInDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pre-check for addParticipantMenuItems: returns true only when at least one action could
     * apply, and false when either the target or the local roster is null. Example: an attendee
     * taps another online participant, so isHost, isPresenter and isMe are all false, every flag
     * stays false, and no menu is built.
     */
    private boolean shouldShowContextMenu(RosterParticipant roster) {
        boolean ret = false;
        RosterParticipant myRoster = LiveMeetManager.getInstance().getMyRoster();
        if (roster != null && myRoster != null) {
            boolean isHost = myRoster.isHost();
            boolean isPresenter = myRoster.isPresenter();
            boolean isMe = roster.isMyself();

            boolean isInAudioSession = false;
            boolean isOp = false;
            boolean isMute = false;
            boolean isMuteAll = false;
            boolean isMyVoipMuteAll = false;
            boolean isLeaveVoip = false;
            boolean isMakeHost = false;
            boolean isOfflineUserAndNotInvited = false;

            // Counts only on your own row while you are in VoIP or telephony.
            isInAudioSession = (myRoster.isInVoipChannel() || myRoster.isInTelephonySession()) && isMe;

            // Role actions are for hosts and presenters. Mute needs you in audio and a target
            // other than yourself whose active channel is not muted. Example: a host in VoIP taps
            // a participant in an unmuted telephony session, so isMute ends up true.
            if (isHost || isPresenter) {
                isMakeHost = isHost && !roster.isHost();
                isOp = !roster.isPresenter();
                isMute = (myRoster.isInVoipChannel() || myRoster.isInTelephonySession()) && !isMe;
                if (isMute) {
                    if (roster.isInVoipChannel()) {
                        isMute = !roster.isVoipMuted();
                    } else if (roster.isInTelephonySession()) {
                        isMute = !roster.isTelephonyMuted();
                    } else {
                        isMute = false;
                    }
                }
                isMuteAll = myRoster.isInVoipChannel() || myRoster.isInTelephonySession();
            }

            // Own-row flags: one is set while you are in VoIP, the other while you are in no audio
            // at all.
            isMyVoipMuteAll =
                    isMe && myRoster.isInVoipChannel();
            isLeaveVoip = isMe && !myRoster.isInVoipChannel() && !myRoster.isInTelephonySession();

            // An offline target loses every flag except isInAudioSession. It still gets a menu,
            // for re-inviting, only if its invite state is NO_RESPONSE, LEFT or WAIT_FOR_RESPONSE.
            if (!roster.isOnline()) {
                if (roster.getInviteState() == RosterParticipant.InviteState.NO_RESPONSE ||
                        roster.getInviteState() == RosterParticipant.InviteState.LEFT ||
                        roster.getInviteState() == RosterParticipant.InviteState.WAIT_FOR_RESPONSE) {
                    isOfflineUserAndNotInvited = true;
                }

                isLeaveVoip = false;
                isMakeHost = isOp = isMute = isMuteAll = isMyVoipMuteAll = false;
            }

            if (isMakeHost
                    || isOp
                    || isMute
                    || isInAudioSession
                    || isMuteAll
                    || isMyVoipMuteAll
                    || isLeaveVoip
                    || isOfflineUserAndNotInvited)
                ret = true;
        }

        return ret;
    }

    /**
     * A registered MeetStateHolder callback takes priority. It gets the session key, the meet URL
     * and a bundle with the target's org id and unique id. Without a callback, the presenter
     * re-invites the participant.
     */
    private void inviteAgain(AdapterView.AdapterContextMenuInfo menuInfo) {
        LiveMeetManager.logSession("User Action", "onInviteAgain of ParticipantFragment");
        RosterParticipant roster = (RosterParticipant) listView.getItemAtPosition(menuInfo.position);
        if (MeetStateHolder.getCallback() != null) {
            String url = LiveMeetManager.getInstance().getMeetUrl();
            String sessionKey = LiveMeetManager.getInstance().getSessionKey();
            String orgId = roster.getOrgId();
            String uniqueId = roster.getUniqueId();
            Bundle bundle = new Bundle();
            bundle.putString("KEY_ORG_ID", orgId);
            bundle.putString("KEY_UNIQUE_ID", uniqueId);
            MeetStateHolder.getCallback().onEvent(sessionKey, url, bundle);
            Log.i(TAG, "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}",
                    sessionKey, url, orgId, uniqueId);
        } else if (presenter != null) {
            presenter.inviteAgain(roster);
        }
    }

    private void leaveVoip() {
        LiveMeetManager.logSession("User Action", "onLeaveVoip of ParticipantFragment");

        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    /**
     * addParticipantMenuItems offers this item only when the local user is host, the target is
     * online and not host, and make-host is enabled.
     */
    private void makeHost(AdapterView.AdapterContextMenuInfo menuInfo) {
        LiveMeetManager.logSession("User Action", "onMakeHost of ParticipantFragment");
        RosterParticipant roster = (RosterParticipant) listView.getItemAtPosition(menuInfo.position);
        if (roster != null) {
            presenter.makeHost(roster);
        }
    }

    private void makePresenter(AdapterView.AdapterContextMenuInfo menuInfo) {
        LiveMeetManager.logSession("User Action", "onMakePresenter of ParticipantFragment");
        RosterParticipant roster = (RosterParticipant) listView.getItemAtPosition(menuInfo.position);
        if (presenter != null) {
            presenter.makePresenter(roster);
        }
    }

    /**
     * Your own row goes to muteMyself and others go to muteParticipant; no role check here,
     * because the menu offers Mute to others only for hosts and presenters.
     */
    private void muteParticipant(AdapterView.AdapterContextMenuInfo menuInfo) {
        LiveMeetManager.logSession("User Action", "onMute of ParticipantFragment");
        RosterParticipant roster = (RosterParticipant) listView.getItemAtPosition(menuInfo.position);
        if (presenter != null) {
            if (roster.isMyself()) {
                presenter.muteMyself();
            } else {
                presenter.muteParticipant(roster);
            }
        }
    }

    /**
     * With PMR enabled, an update to your own roster without the host role closes a visible
     * knock-in dialog. Then the participant is looked up by SSRC; one not found is added and the
     * adapter refreshed, and one already present is not re-added. Notify-on-change is off so the
     * add causes no redraw of its own, and the final notifyDataSetChanged redraws all rows with
     * their current state.
     */
    @Override
    public void onRosterUpdated(RosterParticipant roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_pmr) && roster.isMyself() && !roster.isHost()) {
            if (knockInDialog != null && knockInDialog.isVisible()) {
                knockInDialog.dismissAllowingStateLoss();
                knockInDialog = null;
            }
        }
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            RosterParticipant itemRoster =  adapter.findById(roster.getSsrc());
            if (itemRoster == null) {
                adapter.add(roster);
                adapter.refresh();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the flag to the adapter's enabled state, then redraws.
     */
    @Override
    public void setMuteAllEnabled(boolean allMuted) {
        if (adapter != null) {
            adapter.setEnabled(allMuted);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only triggers a redraw of all rows.
     */
    @Override
    public void showAudioStatus(List<NetworkQualityMonitor.NetworkQualityReport> reports) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes with notify-on-change off, so exactly one redraw follows.
     */
    @Override
    public void refreshRoster() {
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds without the SSRC lookup that onRosterUpdated does, then refreshes and redraws once.
     */
    @Override
    public void onRosterAdded(RosterParticipant roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }

        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.add(roster);
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes with the adapter's current notify setting; no refresh follows.
     */
    @Override
    public void onRosterRemoved(RosterParticipant roster) {
        if (adapter != null) {
            adapter.remove(roster);
        }
    }

    /**
     * Handle the context menu action for the selected item.
     *
     * @param item
     *            the menu item.
     * @return true indicates that you have consumed the menu click, there is
     *         no further processing required.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Fragments receive context item selections in turn until one returns true. Only items in
        // group Menu.FIRST + 12 (13) belong here, so subclasses must pass that group id to
        // addParticipantMenuItems for their items to be handled.
        if (item.getGroupId() != Menu.FIRST + 12) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case MENU_ID_MUTE:
                muteParticipant(menuInfo);
                return true;
            case MENU_ID_MAKE_PRESENTER:
                makePresenter(menuInfo);
                return true;
            case MENU_ID_LEAVE_VOIP:
                leaveVoip();
                return true;
            case MENU_ID_UNMUTE:
                unmuteParticipant(menuInfo);
                return true;
            case MENU_ID_MAKE_HOST:
                makeHost(menuInfo);
                return true;
            case MENU_ID_INVITE_AGAIN:
                inviteAgain(menuInfo);
                return true;
            case MENU_ID_MUTE_ALL:
                muteAll();
                return true;
            case MENU_ID_REMOVE:
                removeParticipant(menuInfo);
                return true;
            // The two join-audio items are not handled here; each posts a sticky event with its
            // own fixed code for whatever component listens for it.
            case MENU_ID_CALL_USING_VOIP:
                LiveMeetManager.logAudio("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                StickyEventManager.postEvent(new StickyEventManager.EmptyEvent(4097));
                return true;
            case MENU_ID_DIAL_IN:
                LiveMeetManager.logAudio("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
                StickyEventManager.postEvent(new StickyEventManager.EmptyEvent(4098));
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }

    /**
     * The presenter exists before any view, so it can be attached in onViewCreated. The controller
     * is fetched from ActionListenerManager under the session key and the name
     * MeetSessionController.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new MeetParticipantPresenter();
        presenter.initialize(null);
        meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(
                LiveMeetManager.getInstance().getSessionKey(),
                "MeetSessionController");
        if (meetSessionController != null) {
            meetSessionConfig = meetSessionController.getMeetSessionConfig();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        RosterParticipant roster = (RosterParticipant) listView.getItemAtPosition(position);
    }

    /**
     * Recycles images held by the adapter's views, then clears the adapter so later roster
     * callbacks that check it do nothing, and cleans up the presenter.
     */
    @Override
    public void onDestroy() {
        ImageRecycler.recycleViews(adapter);
        adapter = null;
        active = false;

        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    /**
     * The presenter is detached and the knock-in dialog dismissed before super, while the view
     * still exists.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        dismissKnockInDialog();
        super.onDestroyView();
    }

    /**
     * The layout must contain an AbsListView with id android.R.id.list. This fragment builds its
     * context menu and takes its item clicks, so a plain tap opens the menu through onItemClick.
     * The presenter is attached last, once the adapter is set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        adapter = createAdapter();
        listView = (AbsListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Called by subclasses while building the context menu. The order of the add calls sets the
     * order of the items. Roles come from LiveMeetManager here, while shouldShowContextMenu reads
     * them from the local roster.
     */
    protected void addParticipantMenuItems(ContextMenu menu, RosterParticipant roster,
                                           int menuGroupId) {

        if (roster == null || !shouldShowContextMenu(roster)) {
            return;
        }

        RosterParticipant.InviteState inviteState = roster.getInviteState();
        if (!roster.isOnline() && (
                inviteState == RosterParticipant.InviteState.NO_RESPONSE ||
                        inviteState == RosterParticipant.InviteState.LEFT ||
                        inviteState == RosterParticipant.InviteState.WAIT_FOR_RESPONSE))
        {
            // A null config counts as invites enabled; targets with layout index 20 never get
            // Invite again.
            if (meetSessionConfig == null || meetSessionConfig.isInviteParticipantEnabled()) {
                if (roster.getLayoutIndex() != 20) {
                    menu.add(menuGroupId, MENU_ID_INVITE_AGAIN, 0, R.string.Invite_again);
                }
            }
        }

        boolean isHost = LiveMeetManager.getInstance().isHost();
        boolean isPresenter = LiveMeetManager.getInstance().isPresenter();
        if (isHost || isPresenter) {
            boolean hasActiveAudioParticipant = hasActiveAudioParticipant();
            // Offline targets get no role or audio actions.
            if (roster.isOnline()) {
                if (isHost && !roster.isHost() && ConfigManager.getInstance().isEnabled(R.bool.enable_make_host)) {
                    // Pure telephony participants can be neither host nor presenter.
                    if (!roster.isPureTelephonyRoster()) {
                        menu.add(menuGroupId, MENU_ID_MAKE_HOST, 0, R.string.make_host);
                    }
                }
                if (!roster.isPresenter()) {
                    if (!roster.isPureTelephonyRoster()) {
                        menu.add(menuGroupId, MENU_ID_MAKE_PRESENTER, 0, R.string.Make_Presenter);
                    }
                }
                if (isHost) {
                    // Remove also depends on the binder's canRemoveMember.
                    if (LiveMeetManager.getInstance().getBinderObject().canRemoveMember()) {
                        menu.add(menuGroupId, MENU_ID_REMOVE, 0, R.string.Remove);
                    }
                }
                RosterParticipant me = LiveMeetManager.getInstance().getMyRoster();
                // Despite its name, this is true when you are in VoIP or in telephony.
                boolean isInVoipChannel = me != null && (me.isInVoipChannel() || me.isInTelephonySession());
                if (isInVoipChannel) {
                    // The VoIP channel is checked first; Mute appears for the target's active
                    // channel only if that channel is unmuted.
                    if (roster.isInVoipChannel() && !roster.isVoipMuted()) {
                        menu.add(menuGroupId, MENU_ID_MUTE, 0, R.string.Mute);
                    } else if (roster.isInTelephonySession() && !roster.isTelephonyMuted()) {
                        menu.add(menuGroupId, MENU_ID_MUTE, 0, R.string.Mute);
                    }
                }

                // Needs you in audio and at least one JOINED participant in audio.
                if (isInVoipChannel && hasActiveAudioParticipant) {
                    menu.add(menuGroupId, MENU_ID_MUTE_ALL, 0, R.string.Mute_All);
                }

                // Example: a host in VoIP taps their own row; Mute is added above, Unmute only if
                // muted, then Leave Audio. Outside any audio, join options appear according to
                // feature config, and Dial in also needs telephony for the meet.
                if (roster.isMyself()) {
                    if (roster.isInVoipChannel()) {
                        if (roster.isVoipMuted()) {
                            menu.add(menuGroupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                        }
                        menu.add(menuGroupId, MENU_ID_LEAVE_VOIP, 0, R.string.Leave_Audio);
                    } else if (roster.isInTelephonySession()) {
                        if (roster.isTelephonyMuted()) {
                            menu.add(menuGroupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                        }
                    } else {
                        if (MeetFeatureConfig.isVoipAvailable()) {
                            menu.add(menuGroupId, MENU_ID_CALL_USING_VOIP, 0, R.string.Call_using_Internet_Audio);
                        }
                        if (MeetFeatureConfig.isTelephonyAvailable() && LiveMeetManager.getInstance().hasTelephony()) {
                            menu.add(menuGroupId, MENU_ID_DIAL_IN, 0, R.string.Dial_in);
                        }
                    }

                } else if ((isHost && MeetFeatureConfig.isHostUnmuteEnabled()) ||
                        (isPresenter && MeetFeatureConfig.isPresenterUnmuteEnabled())) {

                    if (isInVoipChannel && roster.isInVoipChannel() && roster.isVoipMuted()) {
                        menu.add(menuGroupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                    } else if (isInVoipChannel && roster.isInTelephonySession() && roster.isTelephonyMuted()) {
                        menu.add(menuGroupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                    }
                }
            }
        } else {
            // attendees only get audio actions for themselves
            if (roster.isMyself()) {
                if (roster.isInVoipChannel()) {
                    if (roster.isVoipMuted()) {
                        // Attendees can unmute themselves only with self unmute enabled; Mute is
                        // always offered while unmuted.
                        if (MeetFeatureConfig.isSelfUnmuteEnabled()) {
                            menu.add(menuGroupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(menuGroupId, MENU_ID_MUTE, 0, R.string.Mute);
                    }
                    menu.add(menuGroupId, MENU_ID_LEAVE_VOIP, 0, R.string.Leave_Audio);
                } else if (roster.isInTelephonySession()) {
                    if (roster.isTelephonyMuted()) {
                        if (MeetFeatureConfig.isSelfUnmuteEnabled()) {
                            menu.add(menuGroupId, MENU_ID_UNMUTE, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(menuGroupId, MENU_ID_MUTE, 0, R.string.Mute);
                    }
                } else {
                    if (MeetFeatureConfig.isVoipAvailable()) {
                        menu.add(menuGroupId, MENU_ID_CALL_USING_VOIP, 0, R.string.Call_using_Internet_Audio);
                    }
                    if (MeetFeatureConfig.isTelephonyAvailable() && LiveMeetManager.getInstance().hasTelephony()) {
                        menu.add(menuGroupId, MENU_ID_DIAL_IN, 0, R.string.Dial_in);
                    }
                }
            }
        }
    }

    /**
     * A null or empty list leaves the current rows alone. The adapter is used without a null
     * check, so this must only run after onViewCreated. Every element is cast to
     * RosterParticipant. The adapter is cleared and refilled with notify off, and notify is turned
     * back on before the single redraw.
     */
    @Override
    public void setListItems(List<MeetingParticipant> roster)
    {
        if (roster == null || roster.isEmpty()) {
            return;
        }
        adapter.setEnabled(isAllMuted());
        adapter.setNotifyOnChange(false);
        adapter.clear();

        for (MeetingParticipant r: roster) {
            adapter.add((RosterParticipant) r);
        }

        adapter.refresh();
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops at once if the session user cap is reached, using the binder's member count minus one.
     * Then the first available route wins: the session controller's invite listener, the global
     * action listener, or a local broadcast.
     */
    protected void inviteMembers()
    {
        boolean overLimit = UserCapUtil.checkSessionUsersReachedLimit(
                true,
                (LiveMeetManager.getInstance().getBinderObject().getMembers().size() - 1));
        if (overLimit) {
            return;
        }

        LiveMeetManager.logSession("User Action", "Invite button clicked");
        String sessionKey = LiveMeetManager.getInstance().getSessionKey();
        MeetSessionControllerImpl meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(
                sessionKey,
                "MeetSessionController");
        if (meetSessionController != null && meetSessionController.getInviteMemberActionListener() != null) {
            meetSessionController.getInviteMemberActionListener().onAction(null, null);
            return;
        }

        if (LiveMeetManager.getActionListener() != null) {
            Log.i(TAG, "click invite: notify callback");
            // The listener is called with the Meet once it is loaded, or with a null Meet if
            // loading fails.
            LiveMeetManager.getInstance().getMeetObj(new Callback<Meet>() {
                @Override
                public void onCompleted(Meet meet) {
                    LiveMeetManager.getActionListener().onAction(null, meet);
                }

                @Override
                public void onError(int errorCode, String message) {
                    LiveMeetManager.getActionListener().onAction(null, null);
                }
            });
            return;
        }

        List<BoardUser> participants = LiveMeetManager.getInstance().getBinderObject().getMembers();
        List<BoardUser> teamList = new ArrayList<>();
        if (presenter != null) {
            teamList = presenter.getInvitedTeams();
        }

        Bundle bundle = new Bundle();
        boolean enablePrivateMeeting = MeetUtils.canManageEntity(LiveMeetManager.getInstance().getBinderObject());

        //invite member
        List<MeetingParticipant> meetParticipants = LiveMeetManager.getInstance().getParticipants();
        List<Parcelable> parcelable = new ArrayList<>();
        // The already-invited list is built only when meet participants exist. It skips pure
        // telephony participants and appends the invited teams; with no participants, the teams
        // still go into initial_members.
        if (meetParticipants != null && !meetParticipants.isEmpty()) {
            EntityVO userObjVO;
            List<EntityVO> userObjectVOList = new ArrayList<>();
            for (MeetingParticipant meetRoster : meetParticipants) {
                if (meetRoster instanceof RosterParticipant) {
                    RosterParticipant moxRoster = (RosterParticipant) meetRoster;
                    if (!moxRoster.isPureTelephonyRoster()) {
                        userObjVO = new UserObjectVO();
                        userObjVO.setItemId(moxRoster.getId());
                        userObjVO.setObjectId(moxRoster.getObjectId());
                        userObjectVOList.add(userObjVO);
                    }
                }
            }

            BoardUser userObject;
            for (BoardUser u : teamList) {
                userObject = u;
                userObjVO = new UserObjectVO();
                userObjVO.setItemId(userObject.getId());
                userObjVO.setObjectId(userObject.getObjectId());
                userObjectVOList.add(userObjVO);
            }

            bundle.putParcelable("extra_invited_members", Parcels.wrap(userObjectVOList));
        }

        // initial_members holds every binder member as a BinderMemberVO, followed by each invited
        // team as a UserTeamVO.
        for (BoardUser user : participants) {
            parcelable.add(Parcels.wrap(BinderMemberVO.from(user)));
        }

        for (BoardUser user : teamList) {
            UserTeamVO vo = UserTeamVO.from(user.getTeam());
            parcelable.add(Parcels.wrap(vo));
        }

        bundle.putBoolean("invite_support_email", true);
        bundle.putBoolean("invite_enable_private_meeting", enablePrivateMeeting);
        bundle.putParcelableArrayList("initial_members", new ArrayList(parcelable));
        Intent intent = new Intent(IntentActions.INVITE);
        intent.putExtra("invite_type", 5);
        intent.putExtras(bundle);
        // LocalBroadcastManager delivers the INVITE intent only to receivers registered in this
        // process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onInviteSent() {
        UIUtils.showToast(getContext(), R.string.Invitation_has_been_sent);
    }

    /**
     * Short toasts carry plain messages, while errors use an alert dialog.
     */
    @Override
    public void showMessage(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showErrorMessage(int resId) {
        MXAlertDialog.showAlert(getContext(), getString(resId), null);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    /**
     * A tap opens the context menu for that row, just as a long press would.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        parent.showContextMenuForChild(view);

    }

    protected abstract ParticipantListAdapter createAdapter();

    @Override
    public void showProgress()
    {
        ProgressHudManager.showProgress(getHostActivity(), false);
    }

    /**
     * Returns false when there is no presenter, for example after onDestroy.
     */
    public boolean isAllMuted() {
        return presenter != null && presenter.isAllMuted();
    }

}
