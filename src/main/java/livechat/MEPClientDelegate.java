/*
 * Holds the app-side listeners for the messaging SDK's UI actions and reacts to sign-in state
 * changes reported through BinderSdk.SyncListener. onUserStateChanged compares each new state with
 * the one stored by the previous call. A move into NONE from a known non-NONE state runs logout
 * teardown, and a move into ONLINE from any other state runs online setup; the new state is then
 * recorded. Getters hand the stored listeners to callers and may return null. Two event-bus
 * handlers and a broadcast receiver forward outside events to the matching listeners.
 */
package livechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.board.helpers.RequestCacheManager;
import app.callback.Callback;
import app.callback.SessionManager2;
import app.deeplink.AppUiUtils;
import app.deeplink.TimeZoneUtil;
import app.payload.ItemPayload;
import app.util.SharedPrefsUtils;

import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.PreActionListener;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import livechatapi.LiveChat;
import livechatapi.LiveChatAction;

import startup.StartupAction;

import org.greenrobot.eventbus.Subscribe;

import meeting.sdk.BinderSdk;
import dalrarix.MeetEvents;

import core.AppContext;

import java.util.List;
import java.util.TimeZone;

public class MEPClientDelegate implements MeetEvents, BinderSdk.SyncListener {
    private ActionListener<String> addChatMemberListener;
    private ActionListener<MEPChat> callButtonListener;
    private ChatOpenListener chatOpenListener;
    private CloseListener logoutListener;
    private ActionListener<Void> closeButtonListener;
    private ActionListener<Meet> editMeetListener;
    private ActionListener<Meet> joinMeetListener;
    private EventListener<Context> meetLinkListener;
    private ActionListener<Void> newChatButtonListener;
    private ActionListener<Void> logoutButtonListener;
    private ActionListener<ChatMember> removeChatMemberListener;
    private DoneListener upgradeRequestListener;
    private ActionListener<Meet> viewMeetListener;
    private ActionListener<MEPChat> chatUpdateListener;
    /**
     * Last state passed to onUserStateChanged; it is null until the first call, so a first NONE is
     * not treated as a logout.
     */
    private BinderSdk.SyncState userState;
    private UserJoinListener settingsListener;
    private CodeListener unreadCountListener;
    private ChatTimeListener resendInvitationListener;
    private UserLeaveListener chatListener;
    private ChatFilter alertListener;
    private ParticipantListener mediaListener;
    private ActionListener<LiveChatAction> liveChatActionListener;
    private EventListener<List<LiveChat>> liveChatListener;
    private EventListener<String> subscribeListener;
    /**
     * Relays unread-count broadcasts to unreadCountListener and ignores any other action; a
     * broadcast without the count extra reports 0.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_UNREAD_COUNT_UPDATED".equals(intent.getAction())) {
                // The null check lets a broadcast arrive before any unread listener has been set.
                if (unreadCountListener != null) {
                    unreadCountListener.onCode(intent.getIntExtra("com.belrazo.EXTRA_UNREAD_COUNT", 0));
                }
            }
        }
    };
    private PreActionListener<String> preActionListener;

    /**
     * Stores the callback run when a signed-in session ends; a later call replaces it, and null
     * disables it.
     */
    @Override
    public void onEvent(CloseListener listener) {
        Log.i("MEPClientDelegate", "setOnUserLoggedOutListener: listener={}", listener);
        this.logoutListener = listener;
    }

    /**
     * Transitions are found by comparing the incoming state with userState before it is
     * overwritten at the end. Example: ONLINE then NONE runs teardown, null then NONE runs neither
     * branch, and ONLINE then ONLINE runs neither, so repeated notifications do not resubscribe.
     */
    @Override
    public void onUserStateChanged(BinderSdk.SyncState state, int detailCode) {
        Log.d("MEPClientDelegate", "onUserStateChanged(), state={}, detailCode={}, currentState={}", state, detailCode, this.userState);
        StartupAction meetEventListener = MepClientInternal.getMeetEventListener();
        // Teardown needs a previous state that is known and not NONE, so starting up in NONE does
        // not clear preferences or fire onClose.
        if (state == BinderSdk.SyncState.NONE && this.userState != null && this.userState != BinderSdk.SyncState.NONE) {
            SharedPrefsUtils.remove(AppContext.getContext(), "register_uri");
            if (this.logoutListener != null) {
                this.logoutListener.onClose();
            }

            // The office-hour listener receives the same detailCode that came with the NONE state.
            if (MepClientInternal.getOfficeHourListener() != null) {
                MepClientInternal.getOfficeHourListener().onOfficeHourChanged(detailCode);
            }

            // Resets the last-active time to 0, drops cached requests instead of sending them, and
            // clears live chat state.
            MepClientInternal.updateLastActiveTime(0);
            RequestCacheManager.getInstance().clearCachedRequests();
            LiveChatManager.getInstance().cleanup2();
        } else if (this.userState != BinderSdk.SyncState.ONLINE && state == BinderSdk.SyncState.ONLINE) {
            if (meetEventListener != null) {
                meetEventListener.onUserOnline(null);
            }
            // 1:1 calls of the signed-in user ring through the app's call manager
            com.belrazo.sdk2.chat.impl.ChatClientImpl.getInstance().setCallEventListener(app.call.CallManager.getInstance());

            // The time-zone lookup is asynchronous and only a non-empty zone id is stored; on
            // error nothing is saved.
            TimeZoneUtil.resolveZoneIdAsync(TimeZone.getDefault().getID(), new Callback<String>() {
                @Override
                public void onError(int errorCode, String error) {

                }

                @Override
                public void onCompleted(String zoneId) {
                    if (!TextUtils.isEmpty(zoneId)) {
                        SessionManager2.getInstance().setDescription(zoneId, null);
                    }
                }
            });
            // These steps run right away, without waiting for the time-zone lookup to finish.
            AccountManager.getInstance().updateCurrentAccount2();
            RequestCacheManager.getInstance().sendAllCachedRequests();
            LiveChatManager.getInstance().subscribe();
        }
        Log.d("MEPClientDelegate", "onUserStateChanged(), end");
        // Stored after either branch so the next call compares against this state.
        this.userState = state;
    }

    /**
     * Each getter returns the current listener, which may be null, so callers must check before
     * invoking it.
     */
    public ActionListener<String> getAddChatMemberListener() {
        Log.d("MEPClientDelegate", "getAddChatMemberListener: listener={}", this.addChatMemberListener);
        return this.addChatMemberListener;
    }

    public ActionListener<MEPChat> getCallButtonListener() {
        Log.d("MEPClientDelegate", "getCallButtonListener: listener={}", this.callButtonListener);
        return this.callButtonListener;
    }

    public ChatOpenListener getChatOpenListener() {
        Log.d("MEPClientDelegate", "getChatOpenListener: listener={}", this.chatOpenListener);
        return this.chatOpenListener;
    }

    public ActionListener<Void> getCloseButtonListener() {
        Log.d("MEPClientDelegate", "getCloseButtonListener: listener={}", this.closeButtonListener);
        return this.closeButtonListener;
    }

    public ActionListener<Meet> getEditMeetListener() {
        Log.d("MEPClientDelegate", "getEditMeetListener: listener={}", this.editMeetListener);
        return this.editMeetListener;
    }

    public ActionListener<Meet> getJoinMeetListener() {
        Log.d("MEPClientDelegate", "getJoinMeetListener: listener={}", this.joinMeetListener);
        return this.joinMeetListener;
    }

    public EventListener<Context> getMeetLinkDetectedListener() {
        Log.d("MEPClientDelegate", "getMeetLinkDetectedListener: listener={}", this.meetLinkListener);
        return this.meetLinkListener;
    }

    /**
     * Event-bus handler: payload type 170 finishes other activities with a null argument, and
     * every other type is ignored.
     */
    @Subscribe
    public void onLogoutEvent(ItemPayload payload) {
        switch (payload.getType()) {
            case 170: {
                AppUiUtils.finishOtherActivities(null);
            }
            break;
        }
    }

    /**
     * Event-bus handler: a value event of type 257 forwards its value to subscribeListener; the
     * value must be a String or the cast throws ClassCastException.
     */
    @Subscribe
    public void onSubscribeEvent(StickyEventManager.ValueEvent ve) {
        switch (ve.getType()) {
            case 257:
                if (subscribeListener != null)
                    subscribeListener.onEvent((String)ve.value);
                break;
        }
    }

    public ActionListener<Void> getNewChatButtonListener() {
        Log.d("MEPClientDelegate", "getNewChatButtonListener: listener={}", this.newChatButtonListener);
        return this.newChatButtonListener;
    }

    public ActionListener<Void> getOnLogoutButtonListener() {
        Log.d("MEPClientDelegate", "getOnLogoutButtonListener: listener={}", this.logoutButtonListener);
        return this.logoutButtonListener;
    }

    public ActionListener<ChatMember> getRemoveChatMemberListener() {
        Log.d("MEPClientDelegate", "getRemoveChatMemberListener: listener={}", this.removeChatMemberListener);
        return this.removeChatMemberListener;
    }

    /**
     * Returns resendInvitationListener and logs at info level, unlike the debug-level getters
     * around it.
     */
    public ChatTimeListener getChatTimeListener() {
        Log.i("MEPClientDelegate", "getResendInvitationListener: listener={}", this.resendInvitationListener);
        return this.resendInvitationListener;
    }

    public DoneListener getUpgradeRequestListener() {
        Log.d("MEPClientDelegate", "getUpgradeRequestListener: listener={}", this.upgradeRequestListener);
        return this.upgradeRequestListener;
    }

    public ActionListener<Meet> getViewMeetListener() {
        Log.d("MEPClientDelegate", "getViewMeetListener: listener={}", this.viewMeetListener);
        return this.viewMeetListener;
    }

    /**
     * Replaces the meet-link listener; passing null clears it.
     */
    public void setOnMeetLinkDetectedListener(EventListener<Context> listener) {
        Log.i("MEPClientDelegate", "setOnMeetLinkDetectedListener: listener={}", listener);
        this.meetLinkListener = listener;
    }

    /**
     * The getters below return their field without logging.
     */
    public ChatFilter getAlertListener() {
        return alertListener;
    }

    public UserLeaveListener getChatListener() {
        return chatListener;
    }

    /**
     * Backed by the mediaListener field.
     */
    public ParticipantListener getInviteListener() {
        return mediaListener;
    }

    public ActionListener<LiveChatAction> getLiveChatActionListener() {
        return liveChatActionListener;
    }

    public EventListener<List<LiveChat>> getLiveChatListener() {
        return liveChatListener;
    }

    public UserJoinListener getSettingsListener() {
        return settingsListener;
    }

    public ActionListener<MEPChat> getChatUpdateListener() {
        return chatUpdateListener;
    }

    public PreActionListener<String> getPreActionListener() {
        return preActionListener;
    }

}
