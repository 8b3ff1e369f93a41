/*
 * Static entry points behind the SDK client: linking by email or phone, push-device registration,
 * session-timeout bookkeeping, session-expired dialogs, home-window launching, invite and new-chat
 * menus, opening chats and live chats, meet-join result handling and error-code mapping. The link
 * flow runs linkWithEmail2 or linkWithPhoneNumber2, then optionally the account-status callbacks,
 * then doLinkWith*, then subscribe, which finally completes the caller's callback. State shared
 * between calls lives in static fields: the host-set listener slots, localSessionTimeout, the
 * main-thread handler and two static broadcast receivers. Several methods read
 * MepClient.application, so it has to be set before they run.
 */
package com.belrazo.mepsdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.spi.module.Module;
import com.belrazo.spi.provider.Provider;
import com.belrazo.util.Log;

import core.AppContext;
import core.IntentActions;
import app.board.helpers.LocalBoardUtils;
import app.branding.BrandingManager;
import app.binder.client.LoggerProvider;
import config.AppConfig;
import livechat.MEPClientDelegate;
import app.binder.model.AccountEntity;
import app.binder.model.BinderEntity;
import app.binder.model.Group2;
import dalrarix.MeetErrorCode;
import app.callback.AccountListInteractor;
import app.callback.Callback;
import app.callback.MxTag;
import app.callback.ProfileInteractorImpl;
import invite.InviteClientFragment;
import app.meet.MeetDetailsFragment;
import galdaza.AbstractMeetListener;
import galdaza.MeetFeatureConfig;
import galdaza.MeetStateHolder;
import module.ModuleManager;
import app.deeplink.AppUiUtils;
import app.deeplink.LoginNavigator;
import app.deeplink.QuickLinkUtils;
import app.deeplink.SsoHelper;
import app.invite.InviteReceiver;
import recurrence.RecurrenceProvider;
import api.ApiResponse;
import meeting.sdk.BinderSdk;
import app.board.SessionManager;
import startup.StartupAction;
import meet.session.ActivityTracker;
import app.util.AppManager;
import app.util.ContactLookup;
import app.util.SharedPrefsUtils;
import app.util.SnackbarUtil;
import app.util.UrlOpener;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public class MepClientInternal
{
    private static final String TAG = "MEPClientInternal";

    /**
     * onAccountReady fires when the switch may go ahead: at once when no meet is running, or after
     * leaveMeet2 finishes either way; onCancel fires only when the user picks a non-positive
     * button in the switch-meet dialog.
     */
    public interface AccountSwitchListener {
        void onAccountReady(AccountEntity account);

        void onCancel();
    }

    /**
     * Called from the click handlers built in getQuickLinksData, with the folder and fragment read
     * from the clicked view's tags.
     */
    public interface QuickLinkListener {
        void onQuickLinkClick(String chatId, BinderFolder chatLevel, QuickLinkData linkData, Fragment fragment);
    }

    public interface UriListener {
        void onUriReceived(@NonNull Uri uri);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    public interface OfficeHourListener {
        void onOfficeHourChanged(int bhStatus);
    }

    /**
     * Each listener slot holds one value: a setter replaces the previous listener and null clears
     * it, so every getter may return null.
     */
    private static UriListener uriListener = null;
    private static RefreshListener refreshListener = null;
    private static OfficeHourListener officeHourListener = null;
    /**
     * Measured in seconds, because getSessionTimeoutMillis multiplies it by 1000; it is consulted
     * only when both server-side timeouts are 0, and 0 here means unset.
     */
    public static long localSessionTimeout = 0;

    // Last active timestamp in milliseconds
    private static final String LAST_ACTIVE_TIMESTAMP = "last_active_timestamp";
    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread regardless of which
     * thread posts them.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static StartupAction meetEventListener;
    private static QuickLinkListener quickLinkListener;

    public static void createFlowConversation(Context context, View anchor) {
        Log.d(TAG, "createFlowConversation: ");
        context.startActivity(FlowLibraryActivity.getStartIntent(context));
    }

    /**
     * Finishes a link by subscribing to the current org's group when an org id exists, then
     * completes cb. cb always gets onCompleted, never onError: on subscription success, on
     * subscription error, and immediately when the org id is empty. cb may be null.
     */
    private static void subscribe(@Nullable ApiCallback<Void> cb) {
        if (!TextUtils.isEmpty(ProfileInteractorImpl.getInstance().getOrgId())) {
            Group2 group2 = new Group2(LoggerProvider.getInstance(), ProfileInteractorImpl.getInstance().getOrgId());
            group2.addListener(new Group2.GroupListener() {
                @Override
                public void onGroupSubscribed() {
                    // cleanup runs before the callback in both listener paths, so the Group2 stops
                    // listening before the caller continues.
                    group2.cleanup();
                    if(cb != null) {
                        cb.onCompleted(null);
                    }
                }

                @Override
                public void onGroupUpdated() {
                    // Not used
                }
                
                @Override
                public void onError(int errorCode, String errorMessage) {
                    // A subscription error is only logged; the link is still reported as
                    // completed.
                    Log.i(TAG, "subscribe: errorCode={}, message={}", errorCode, errorMessage);
                    group2.cleanup();
                    if(cb != null) {
                        cb.onCompleted(null);
                    }
                }
            });
        } else {
            // Without an org id there is nothing to subscribe to, so completion is synchronous.
            if(cb != null) {
                cb.onCompleted(null);
            }
        }
    }

    /**
     * Performs the server link by email and, on success, records the linked state before
     * completing cb. The success steps run in order: reset branding, save the three current
     * domains and the email, stamp the last-active time with now, drop any stored session timeout
     * for the base domain, then subscribe. Errors go to cb unchanged, with no code mapping.
     */
    static void doLinkWithEmail(@NonNull final String email,
                                @NonNull final String password,
                                @Nullable final String token,
                                String geo,
                                boolean secureToken,
                                String encryptDomain,
                                String encryptDomain2,
                                @NonNull final ApiCallback<Void> cb) {
        // The email flow passes the email first and null in the phone slot.
        InteractorFactory.getInstance().makeLoginInteractor().linkAccount(email, null, password, token, geo, secureToken, encryptDomain, encryptDomain2, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                BrandingManager.getInstance().reset();
                Log.i(TAG, "linkWithEmail: success");
                LinkedAccountStore.saveDomains(AppContext.getContext(), ChatClientDelegateImpl.getInstance().getBaseDomain(), ChatClientDelegateImpl.getInstance().getHttpsDomain(), ChatClientDelegateImpl.getInstance().getWssDomain());
                LinkedAccountStore.saveEmail(AppContext.getContext(), email);
                // Stamping the last-active time right after linking keeps isSessionTimedOut from
                // treating the new session as already expired.
                updateLastActiveTime(System.currentTimeMillis());
                AccountManager.removeSessionTimeout(ChatClientDelegateImpl.getInstance().getBaseDomain());
                // subscribe completes cb, so the caller hears of success only after the group step
                // has finished.
                subscribe(cb);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(TAG, "linkWithEmail: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                if (cb != null) {
                    cb.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Same success sequence as doLinkWithEmail, except it stores the phone number. linkAccount
     * receives null in the email slot and countryCode in the slot the email flow uses for the
     * password.
     */
    static void doLinkWithPhoneNumber(@NonNull final String phoneNumber, @NonNull final String countryCode,
                                      @Nullable final String token,
                                      String geo,
                                      boolean secureToken,
                                      String encryptDomain,
                                      String encryptDomain2,
                                      @Nullable final ApiCallback<Void> cb) {
        InteractorFactory.getInstance().makeLoginInteractor().linkAccount(null, phoneNumber, countryCode, token, geo, secureToken, encryptDomain, encryptDomain2, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                BrandingManager.getInstance().reset();
                Log.i(TAG, "linkWithPhoneNumber: success");
                LinkedAccountStore.saveDomains(AppContext.getContext(), ChatClientDelegateImpl.getInstance().getBaseDomain(), ChatClientDelegateImpl.getInstance().getHttpsDomain(), ChatClientDelegateImpl.getInstance().getWssDomain());
                LinkedAccountStore.savePhone(AppContext.getContext(), phoneNumber);

                updateLastActiveTime(System.currentTimeMillis());
                AccountManager.removeSessionTimeout(ChatClientDelegateImpl.getInstance().getBaseDomain());
                subscribe(cb);
            }
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(TAG, "linkWithPhoneNumber: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                if (cb != null) {
                    cb.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Builds the push-registration extra as JSON. For example, package "pkg", channel "c1", no
     * second channel and click action "A" yield
     * {"restricted_package_name":"pkg","notification":{"click_action":"A","android_channel_id":"c1"}}.
     * Empty or null ids are left out, and a null context drops the package key.
     */
    static String createFcmNotificationInfo(Context context, String notificationChannelId, String transactionChannelId, String clickAction) {
        Log.i(TAG, "createFcmNotificationInfo: notificationChannelId={}, transactionChannelId={}, clickAction={}", notificationChannelId, transactionChannelId, clickAction);
        JSONObject obj = new JSONObject();
        String packageName = (context == null) ? null : context.getPackageName();
        try {
            if (!TextUtils.isEmpty(packageName)) {
                obj.put("restricted_package_name", packageName);
            }
            JSONObject notifObj = new JSONObject();
            // org.json removes a key when it is put with a null value, so a null clickAction
            // leaves no click_action key.
            notifObj.put("click_action", clickAction);
            if (!TextUtils.isEmpty(notificationChannelId)) {
                notifObj.put("android_channel_id", notificationChannelId);
            }
            if (!TextUtils.isEmpty(transactionChannelId)) {
                notifObj.put("android_transaction_channel_id", transactionChannelId);
            }
            obj.put("notification", notifObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Notification channels exist only from API 26, so older devices skip this entirely. Creating
     * a channel whose id already exists updates only its name and description; the default
     * importance set here does not replace an importance the channel already has.
     */
    public static void createNotificationChannel2(Context context, String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "createNotificationChannel: channelId={}, name={}", channelId, channelName);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(null);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Records the current time as last activity whenever a local ACTION_LAST_ACTIVE broadcast
     * arrives; registered in registerBroadcastReceivers.
     */
    private static BroadcastReceiver lastActiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentActions.ACTION_LAST_ACTIVE.equals(action)) {
                MepClientInternal.updateLastActiveTime(System.currentTimeMillis());
            }
        }
    };

    /**
     * Opens a chat from a local ACTION_CHAT_OPEN broadcast. Both parcel extras may be missing, in
     * which case null is passed for that part of the chat intent.
     */
    private static BroadcastReceiver chatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentActions.ACTION_CHAT_OPEN.equals(action)) {
                UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"));
                BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(intent.getParcelableExtra("BinderFolderVO"));

                Intent intent2 = OpenChat.ChatActivity.getStartIntentForFolder(context,
                        userBinderVO != null ? userBinderVO.toUserBinder() : null,
                        binderFolderVO != null ? binderFolderVO.toBinderFolder() : null);
                // Extra read by the chat screen; it is set on every intent this receiver starts.
                intent2.putExtra("remove_conversation_fragment", true);
                context.startActivity(intent2);
            }
        }
    };

    /**
     * Shortcut with no second channel id and no result callback.
     */
    public static void registerDeviceNotification(@Nullable String accountId, @NonNull String token, String channelId, String clickAction) {
        MepClientInternal.registerNotification(accountId, token, channelId, null, clickAction, null);
    }

    /**
     * Registers the push token with the server. When site names are enabled it updates the device
     * for one account, or for every stored account when accountId is empty. A plain device
     * registration follows only when accountId is empty and no account was updated, that is when
     * site names are off or the account list is empty. Per-account responses are only logged.
     */
    public static void registerNotification(@Nullable String accountId, @NonNull String token, @Nullable String channelId, @Nullable String channelId2, @Nullable String clickAction, @Nullable ApiCallback<Void> apiCallback) {
        String packageName = null;
        if (MepClient.application != null) {
            packageName = MepClient.application.getPackageName();
        }
        String fcmInfo = createFcmNotificationInfo(MepClient.application, channelId, channelId2, clickAction);

        boolean status = false;
        Log.i(TAG, "registerNotification: extra={}", fcmInfo);

        // In site-name mode the result callback fires without waiting for the server responses.
        if (UiUtils.isSiteNameEnabled(MepClient.application)) {
            if (TextUtils.isEmpty(accountId)) {
                Log.d(TAG, "registerNotification: update all accounts");
                AccountListInteractor accountListInteractor = new AccountListInteractor();
                List<AccountEntity> accountEntities = accountListInteractor.getBinders();
                // status is true only when at least one stored account was updated, and that
                // suppresses the fallback registerDevice call below.
                status = accountEntities.size() > 0;
                Iterator<AccountEntity> iterator = accountEntities.iterator();
                while (iterator.hasNext()) {
                    AccountEntity account = iterator.next();
                    LoggerProvider.getInstance().updateAccountDevice(account.getObjectId(), token, null, fcmInfo, packageName, new BinderSdk.ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse apiResponse, String s) {
                            Log.d(TAG, "updateDTWithAccount: response={}", apiResponse);
                        }
                    });
                }
                if (status && apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            } else {
                Log.d(TAG, "registerNotification: accountId={}", accountId);
                LoggerProvider.getInstance().updateAccountDevice(accountId, token, null, fcmInfo, packageName, new BinderSdk.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse apiResponse, String s) {
                        Log.d(TAG, "updateDTWithAccount: response={}", apiResponse);
                    }
                });
                // This branch leaves status false, but a non-empty accountId keeps the fallback
                // registration from running.
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }
        }

        Log.d(TAG, "registerNotification: hasMultiAccts={}", status);

        // Example: site names off and accountId empty gives status false, so registerDevice runs
        // and its response decides success or error.
        if (!status && TextUtils.isEmpty(accountId)) {
            LoggerProvider.getInstance().registerDevice(token,  null, fcmInfo, packageName, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (apiCallback != null) {
                            apiCallback.onCompleted(null);
                        }
                    } else {
                        if (apiCallback != null) {
                            // The raw server error is turned into an SDK code and then into the
                            // public code; for example an SDK code of 1 reaches the callback as
                            // 103.
                            int code = ErrorCodeUtils.convertToSDKErrorCode(response.getErrorCode());
                            int error = mapMepErrorCode(code);
                            apiCallback.onError(error, response.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Uses the dedicated snackbar holder when the layout has one and otherwise falls back to the
     * content view. Returns null if neither view exists.
     */
    public static Snackbar showSwitchingSnackbar(Activity activity) {
        View parent = activity.findViewById(R.id.snackbar_holder);
        if (parent == null) {
            parent = activity.findViewById(android.R.id.content);
        }
        return parent != null
                ? SnackbarUtil.createSnackbar(activity, parent, activity.getString(R.string.switching), Snackbar.LENGTH_LONG, true)
                : null;
    }

    /**
     * A new-chat listener supplied through the client delegate takes over completely, and the
     * built-in CreateChatActivity is then never started.
     */
    public static void createNewConversation(Context context, View anchor) {
        ActionListener<Void> createChaActionListener = ((MEPClientDelegate)MepClient.getClientDelegate()).getNewChatButtonListener();
        if(createChaActionListener != null) {
            Log.i(TAG, "createNewConversation: callback to 3rd party");
            createChaActionListener.onAction(anchor, null);
            return;
        }

        Log.d(TAG, "createNewConversation: ");
        Intent intent = new Intent(context, CreateChatActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context such as the Application.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Without secure-token URLs the invitation activity opens directly; with them the
     * invite-client fragment opens in internal mode, carrying fromChatList as the timeline flag.
     */
    public static void inviteInternal(Context context, boolean fromChatList) {
        Log.d(TAG, "inviteInternal: ");
        if(!SessionManager.getInstance().getSessionInfo().getGroup().isSecureTokenUrlEnabled()) {
            context.startActivity(SendInvitationActivity.newInternalInviteIntent(context));
        } else {
            Bundle args = new Bundle();
            args.putBoolean("arg_invite_client_from_timeline", fromChatList);
            args.putBoolean("arg_invite_is_internal", true);
            DimenUtil.startFragmentActivity(context, BinderNavigator.getActivityClass(8), InviteClientFragment.class.getName(), args, InviteClientFragment.class.getSimpleName());
        }
    }

    /**
     * QR-code or secure-token invites use the invite-client fragment; otherwise the invitation
     * activity opens in a mode chosen by fromChatList.
     */
    public static void inviteClient(Context context, boolean fromChatList) {
        Log.d(TAG, "inviteClient: ");
        if(SessionManager.getInstance().getSessionInfo().getGroup().isQrCodeEnabled() || SessionManager.getInstance().getSessionInfo().getGroup().isSecureTokenUrlEnabled()) {
            Bundle args = new Bundle();
            args.putBoolean("arg_invite_client_from_timeline", fromChatList);
            DimenUtil.startFragmentActivity(context, BinderNavigator.getActivityClass(8), InviteClientFragment.class.getName(), args, InviteClientFragment.class.getSimpleName());
        } else {
            if (fromChatList) {
                context.startActivity(SendInvitationActivity.newOpenRelationChatIntent(context));
            } else {
                context.startActivity(SendInvitationActivity.newOpenProfileIntent(context));
            }
        }
    }

    /**
     * Returns true for every item, so the popup always treats the click as handled, including ids
     * it does not recognise.
     */
    private static boolean onTimelineMenuItemClick(Context context, boolean fromChatList, View anchor, MenuItem item) {
        if (item.getItemId() == R.id.menu_invite_client) {
            inviteClient(context, fromChatList);
        } else if (item.getItemId() == R.id.menu_invite_internal) {
            inviteInternal(context, fromChatList);
        } else if (item.getItemId() == R.id.menu_new_conversation) {
            createNewConversation(context, anchor);
        }

        return true;
    }

    /**
     * Works out which of the three actions are allowed. When exactly one of them is allowed it
     * runs that action directly and shows no menu. Otherwise, with none, two or all three allowed,
     * it shows the popup with the disallowed items removed.
     */
    public static void showTimelineDropdown(Context context, View anchor, boolean fromChatList) {
        boolean showInviteInternal = canInviteInternal();
        boolean showInviteClient = canInviteClient();
        boolean shouldShowNewChat = isInMeet() && fromChatList;
        // Example: invite-internal allowed, invite-client not, new chat not, so inviteInternal
        // runs immediately.
        if (showInviteInternal && !showInviteClient && !shouldShowNewChat) {
            inviteInternal(context, fromChatList);
            return;
        }

        if (showInviteClient && !showInviteInternal && !shouldShowNewChat) {
            inviteClient(context, fromChatList);
            return;
        }

        if (shouldShowNewChat && !showInviteClient && !showInviteInternal) {
            createNewConversation(context, anchor);
            return;
        }

        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.setGravity(Gravity.END);
        popupMenu.inflate(R.menu.menu_timeline_dropdown);
        Menu menu = popupMenu.getMenu();
        // Titles are set at runtime only on the items that are kept.
        if (!showInviteInternal) {
            menu.removeItem(R.id.menu_invite_internal);
        } else {
            menu.findItem(R.id.menu_invite_internal).setTitle(R.string.Menu_Invite_Internal_User);
        }
        if (!showInviteClient) {
            menu.removeItem(R.id.menu_invite_client);
        } else {
            menu.findItem(R.id.menu_invite_client).setTitle(R.string.Menu_Invite_Client);
        }
        if (!shouldShowNewChat) {
            menu.removeItem(R.id.menu_new_conversation);
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            return onTimelineMenuItemClick(context, fromChatList, anchor, item);
        });
        popupMenu.show();
    }

    /**
     * True only when the group flag read by isLiveChatEnabled is on and isInMeet also holds.
     */
    public static boolean isMeetJoinedAndFeatureOn() {
        return SessionManager
                .getInstance()
                .getSessionInfo()
                .getGroup()
                .isIgnoreEmailVerification() && isInMeet();
    }

    /**
     * A null context falls back to the application context. canComment picks DashboardActivity as
     * the home screen, otherwise MainActivity.
     */
    public static void showHomeWindow(Context context, boolean refresh, boolean fullReload) {
        if (context == null) {
            context = AppContext.getContext();
        }

        if (SessionManager.getInstance().getChatManager().canComment()) {
            internalShowMEPWindow(context, DashboardActivity.class, refresh, DashboardActivity.createIntent(context), fullReload);
        } else {
            internalShowMEPWindow(context, MainActivity.class, refresh, MainActivity.newIntentWithoutExtras(context), fullReload);
        }
    }

    /**
     * Brings the home activity to the front and, depending on the flags, restarts it. If the
     * context already is that activity, it restarts itself. Otherwise an existing instance is
     * restarted when refresh is set, or finished and started again when it is not. fullReload then
     * finishes every other activity except tClass.
     */
    private static <T extends Activity> void internalShowMEPWindow(@NonNull Context context, Class<T> tClass, boolean refresh, @NonNull Intent intent, boolean fullReload) {
        Log.d(TAG, "internalShowMEPWindow: context={}, tClass={}, refresh={}, finishActivities={}", context, tClass, refresh, fullReload);

        if (tClass.isInstance(context)) {
            // On API 28 and up the screen restarts through a clearing intent with animations off,
            // with the pending transition cancelled before and after the start. Older versions
            // call recreate instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ((Activity)context).overridePendingTransition(0, 0); // Disable run default animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(0, 0); // Disable run default animation.
            } else {
                ((Activity)context).recreate();
            }
            // The self-restart path returns early and never applies fullReload.
            return;
        }

        // AppManager tracks live activities; null means no instance of tClass is currently open.
        Activity activity = AppManager.getInstance().findActivity(tClass);
        Log.d(TAG, "internalShowMEPWindow: activity={}", activity);
        if (activity != null && refresh) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AppManager.getInstance().finishActivity(activity);
                activity.overridePendingTransition(0, 0); // Disable run default animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            } else {
                activity.recreate();
            }
            // Finishing every activity except the home screen leaves it as the only screen after a
            // full reload.
            if (fullReload) {
                AppManager.getInstance().finishActivitiesExcept(tClass);
            }
        } else {
            // Without refresh an existing instance is still finished before the new one starts, so
            // only one copy remains.
            if (activity != null) {
                AppManager.getInstance().finishActivity(activity);
            }

            context.startActivity(intent);

            if (fullReload) {
                AppManager.getInstance().finishActivitiesExcept(tClass);
            }
        }
    }

    /**
     * Builds one add-file entry per quick link and returns an empty list when there are none.
     * chatId is captured by every click handler.
     */
    public static ArrayList<ChatConfig.AddFileEntry> getQuickLinksData(@Nullable String chatId) {
        Log.d(TAG, "getQuickLinksData: chatId={}", chatId);
        ArrayList<ChatConfig.AddFileEntry> entries = new ArrayList<>();
        List<QuickLinkData> quickLinks = QuickLinkUtils.getQuickLinks(2);
        if (quickLinks != null && !quickLinks.isEmpty()) {
            for (QuickLinkData quickLink : quickLinks) {
                ChatConfig.AddFileEntry entry = new ChatConfig.AddFileEntry();
                entry.setIconImageUrl(quickLink.getIcon());
                entry.setLabelString(quickLink.getName());

                // The listener is looked up at click time, so a QuickLinkListener set after the
                // entries were built is still used. A click with no listener set does nothing.
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MepClientInternal.getQuickLinkListener() != null) {
                            // The view that renders the entry must have set tag_key_1 to a
                            // BinderFolder and tag_key_2 to a Fragment, or these casts fail.
                            BinderFolder chatLevel = (BinderFolder)v.getTag(R.id.tag_key_1);
                            Fragment fragment = (Fragment)v.getTag(R.id.tag_key_2);
                            MepClientInternal.getQuickLinkListener().onQuickLinkClick(chatId, chatLevel, quickLink, fragment);
                        }
                    }
                });

                entries.add(entry);
            }
        }
        return entries;
    }

    public static QuickLinkListener getQuickLinkListener() {
        return quickLinkListener;
    }

    /**
     * A null activity only logs and returns. account must be non-null, because its name and domain
     * are read without a check. Both buttons call onDismissListener with a null dialog argument.
     */
    public static void showSessionExpiredActivityDialog(Activity activity, AccountEntity account, Intent intent, DialogInterface.OnDismissListener onDismissListener) {
        Log.d(TAG, "showSessionExpiredActivityDialog: activity={}, a={}", activity, account);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredActivityDialog: invalid context!");
            return;
        }

        MXAlertDialog.showConfirmDialog(activity,
                AppContext.getFormattedString(R.string.Brand_name_Session_expired, account.getAccountName()),
                AppContext.getString(R.string.To_continue_please_log_in_again),
                R.string.Log_In,
                R.string.Dismiss,
                new MXAlertDialog.ClickListener() {
                    @Override
                    public void onPositive() {
                        // Login is started for the account's domain, carrying intent as the next
                        // task to run.
                        LoginNavigator.startLoginWithNextTask(activity, account.getDomain(), intent, true);
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss(null);
                        }
                    }

                    @Override
                    public void onNegative() {
                        AccountManager.getInstance().showLoggedOutSnackbar(activity, account);
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss(null);
                        }
                    }
                });
    }

    /**
     * Generic session-expired dialog that cannot be cancelled. The positive button only forwards
     * to listener; the negative button dismisses first and then forwards. The dialog is shown
     * before its owner and dismiss listener are attached, and it is returned so the caller can
     * close it.
     */
    public static AlertDialog showSessionExpiredDialog(final Activity activity,
                                                       final Intent intent,
                                                       final DialogInterface.OnClickListener listener,
                                                       final DialogInterface.OnDismissListener onDismissListener) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}", activity);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return null;
        }

        ColoredAlertDialogBuilder ad = new ColoredAlertDialogBuilder(activity);
        ad.setTitle(AppContext.getString(R.string.session_expired))
                .setMessage(AppContext.getString(R.string.To_continue_please_log_in_again))
                .setPositiveButton(AppContext.getString(R.string.Log_In), (dialog, which) -> {
                    MepClientInternal.onExpiredConfirmClick(listener, dialog, which);
                })
                .setNegativeButton(AppContext.getString(R.string.Dismiss), (dialog, which) -> {
                    MepClientInternal.onExpiredCancelClick(listener, dialog, which);
                })
                .setCancelable(false);
        AlertDialog dlg = ad.show();
        dlg.setOwnerActivity(activity);
        dlg.setOnDismissListener(onDismissListener);
        return dlg;
    }

    /**
     * Per-account form of the session-expired dialog. It returns null for a null activity or a
     * null account. The account name fills the title, and the domain captured here is where the
     * Log In button starts login.
     */
    public static AlertDialog showSessionExpiredDialogForAccount(final Activity activity,
                                                                 AccountEntity account,
                                                                 final Intent intent,
                                                                 final DialogInterface.OnClickListener listener,
                                                                 final DialogInterface.OnDismissListener onDismissListener) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}, a={}", activity, account);
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return null;
        }

        if (account == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid account!");
            return null;
        }

        // Captured before the dialog is shown, so later changes to the account object do not
        // affect where login goes.
        String brand = account.getAccountName();
        String domain = account.getDomain();

        ColoredAlertDialogBuilder ad = new ColoredAlertDialogBuilder(activity);
        Log.d(TAG, "showSessionExpiredDialog: brandName={}, domain={}", brand, domain);
        ad.setTitle(AppContext.getFormattedString(R.string.Brand_name_Session_expired, brand))
                .setMessage(AppContext.getString(R.string.To_continue_please_log_in_again))
                .setPositiveButton(AppContext.getString(R.string.Log_In), (dialog, which) -> {
                    onExpiredLoginClick(activity, domain, intent, listener, dialog, which);
                })
                .setNegativeButton(AppContext.getString(R.string.Dismiss), (dialog, which) -> {
                    onExpiredDismissClick(account, activity, listener, dialog, which);
                })
                .setCancelable(false);
        AlertDialog dlg = ad.show();
        dlg.setOwnerActivity(activity);
        dlg.setOnDismissListener(onDismissListener);
        return dlg;
    }

    public static UriListener getUriListener() {
        return uriListener;
    }

    public static void setUriListener(UriListener l) {
        uriListener = l;
    }

    public static void setRefreshListener(RefreshListener l) {
        refreshListener = l;
    }

    public static void setMeetEventListener(StartupAction l) {
        meetEventListener = l;
    }

    public static void setQuickLinkListener(QuickLinkListener l) {
        quickLinkListener = l;
    }

    public static void setOfficeHourListener(OfficeHourListener l) {
        officeHourListener = l;
    }

    public static Application getApplication() {
        return MepClient.application;
    }

    public static void resetSession() {
        MepClient.checkDomainAndInit();
    }

    /**
     * Reads the single shared-preferences timestamp, with 0 when none is stored. It does not read
     * the per-domain value that updateLastActiveTime writes in site-name mode.
     */
    static long getLastActiveTime() {
        return (Long) SharedPrefsUtils.get(MepClient.application, LAST_ACTIVE_TIMESTAMP, 0L);
    }

    /**
     * Offers three choices for an account whose session ended: relogin, log out and open the
     * account's logout URL, or log out and show the logged-out snackbar. Each choice deletes the
     * account with no callback, so the next step does not wait for the deletion.
     */
    public static void showSessionExpiredOptions(Activity activity, AccountEntity account, Intent intent, DialogInterface.OnDismissListener dismissListener) {
        AccountManager.getInstance().showAccountLoggedOutDialog2(
            activity, account,
            (dialog, which) -> onExpiredLoginRelogin(account, activity, intent, dialog, which),
            (dialog, which) -> logoutAndOpenUrl(account, activity, dialog, which),
            (dialog, which) -> logoutAndSignOut(account, activity, dialog, which),
            dismissListener);
    }

    /**
     * Returns true only for the four listed status values and false for every other value.
     */
    public static boolean ignoreOfficeStatusCheck(int officeStatus) {
        Log.d(TAG, "ignoreToCheckOfficeStatus: routingStatus={}", officeStatus);
        if (officeStatus == 20
                || officeStatus == 10
                || officeStatus == 12
                || officeStatus == 70) {
            return true;
        }
        return false;
    }

    public static String getBaseDomain2() {
        return ChatClientDelegateImpl.getInstance().getBaseDomain();
    }

    public static StartupAction getMeetEventListener() {
        return meetEventListener;
    }

    public static RefreshListener getRefreshListener() {
        return refreshListener;
    }

    public static OfficeHourListener getOfficeHourListener() {
        return officeHourListener;
    }

    /**
     * The chat-manager null check comes before the two chat-manager calls, so a missing manager
     * yields false instead of a crash. All five conditions must hold, including SSO being off.
     */
    public static boolean canInviteClient() {
        return !SessionManager.getInstance().getSessionInfo().getGroup().isUserCreationDisabled()
                && SessionManager.getInstance().getChatManager() != null &&
                SessionManager.getInstance().getChatManager().canAcceptAcd() &&
                !SsoHelper.isSsoEnabled() &&
                SessionManager.getInstance().getChatManager().canDeleteBinder();
    }

    /**
     * Internal invites also require that the session holds no token, that is an empty token
     * string.
     */
    public static boolean canInviteInternal() {
        return !SessionManager.getInstance().getSessionInfo().getGroup().isUserCreationDisabled()
                && ProfileInteractorImpl.getInstance().getBinderInfo().isInternalInviteAllowed()
                && TextUtils.isEmpty(SessionManager.getInstance().getSessionInfo().getTokenHolder().token);
    }

    /**
     * Reports the chat manager's canDeleteBinder, and false when there is no chat manager.
     */
    public static boolean isInMeet() {
        return SessionManager.getInstance().getChatManager() != null
                && SessionManager.getInstance().getChatManager().canDeleteBinder();
    }

    /**
     * Returns true if a module for type is registered already or can be created now. When none is
     * registered, the first provider that ServiceLoader finds creates it, and it is registered
     * under type. Returns false when no provider exists.
     */
    public static final boolean loadModule(String type) {
        Class moduleClass = ModuleManager.findModuleClass(type);
        Module module = ModuleManager.getModule(moduleClass);
        if (module == null) {
            Log.i(TAG, "load: create fresh module");
            ServiceLoader loader = ServiceLoader.load(moduleClass, moduleClass.getClassLoader());
            if (loader.iterator().hasNext()) {
                Provider provider = (Provider) loader.iterator().next();
                module = (Module)provider.create();
                ModuleManager.registerModule(type, module);
            }
        }
        Log.i(TAG, "load: module={}", module);
        return module != null;
    }

    /**
     * Entry point for linking by email. When already linked with a different saved email, it
     * unlinks locally, clears the saved values and starts again from the top. When already linked
     * with the same or no saved email, it reports success without contacting the server. When not
     * linked, multi-account mode first checks the stored account for the base domain through
     * LinkEmailCallback, and otherwise links directly.
     */
    public static void linkWithEmail2(@NonNull final String email, @NonNull final String password, @Nullable final String token, final String geo, final boolean secureToken, final String encryptDomain, final String encryptDomain2, @NonNull final ApiCallback<Void> cb) {
        Log.i(TAG, "linkWithEmail() called");
        MepClient.checkDomainAndInit();
        final String lastEmail = LinkedAccountStore.getSavedEmail(AppContext.getContext());
        if(MepClient.isLinked()) {
            // An empty saved email counts as a match, so a linked session with nothing saved is
            // kept as it is.
            if (!TextUtils.isEmpty(lastEmail) && !TextUtils.equals(lastEmail, email)) {
                MepClient.localUnlink(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        LinkedAccountStore.clear(AppContext.getContext());
                        linkWithEmail2(email, password, token, geo, secureToken, encryptDomain, encryptDomain2, cb);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (cb != null) {
                            cb.onError(errorCode, errorMessage);
                        }
                    }
                });
            } else {
                if (cb != null) {
                    cb.onCompleted(null);
                }
            }
        } else {
            if (AppConfig.isMultiAccountEnabled(AppContext.getContext())) {
                String domain = ChatClientDelegateImpl.getInstance().getBaseDomain();
                AccountManager.getInstance().queryAccountStatusByDomain(domain, new LinkEmailCallback(email, password, token, geo, secureToken, encryptDomain, encryptDomain2, cb));
            } else {
                doLinkWithEmail(email, password, token, geo, secureToken, encryptDomain, encryptDomain2, cb);
            }
        }
    }

    /**
     * Phone counterpart of linkWithEmail2, with the same branches, comparing against the saved
     * phone number. countryCode travels through LinkPhoneCallback's password field into
     * doLinkWithPhoneNumber.
     */
    public static void linkWithPhoneNumber2(@NonNull final String number, @NonNull final String countryCode, @Nullable final String token, final String geo, final boolean secureToken, final String encryptDomain, final String encryptDomain2, @Nullable final ApiCallback<Void> cb) {
        Log.i(TAG, "linkWithPhoneNumber() called");
        MepClient.checkDomainAndInit();
        final String lastPhone = LinkedAccountStore.getSavedPhone(AppContext.getContext());
        if(MepClient.isLinked()) {
            if (!TextUtils.isEmpty(lastPhone) && !TextUtils.equals(lastPhone, number)) {
                MepClient.localUnlink(new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        LinkedAccountStore.clear(AppContext.getContext());
                        linkWithPhoneNumber2(number, countryCode, token, geo, secureToken, encryptDomain, encryptDomain2, cb);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (cb != null) {
                            cb.onError(errorCode, errorMessage);
                        }
                    }
                });
            } else {
                if (cb != null) {
                    cb.onCompleted(null);
                }
            }
        } else {
            if (AppConfig.isMultiAccountEnabled(AppContext.getContext())) {
                String domain = ChatClientDelegateImpl.getInstance().getBaseDomain();
                AccountManager.getInstance().queryAccountStatusByDomain(domain, new LinkPhoneCallback(number, countryCode, token, geo, secureToken, encryptDomain, encryptDomain2, cb));
            } else {
                doLinkWithPhoneNumber(number, countryCode, token, geo, secureToken, encryptDomain, encryptDomain2, cb);
            }
        }
    }

    public static void showMEPWindow(Context context) {
        showMEPWindowWithRefresh(context, false);
    }

    /**
     * Always a full reload: every activity other than the home screen is finished.
     */
    public static void showMEPWindowWithRefresh(Context context, boolean refresh) {
        showHomeWindow(context, refresh, true);
    }

    /**
     * Delegates to MepClient.joinMeetById with accountId.
     */
    public static void loadAccountSession(@NonNull String accountId, ApiCallback<Void> callback) {
        MepClient.joinMeetById(accountId, callback);
    }

    /**
     * All three receivers are registered with LocalBroadcastManager, so they see only broadcasts
     * sent inside this app process.
     */
    private static void registerBroadcastReceivers() {
        InviteReceiver mInviteReceiver = new InviteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.ACTION_INVITE_SUCCESS);
        LocalBroadcastManager.getInstance(MepClient.application).registerReceiver(mInviteReceiver, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(IntentActions.ACTION_LAST_ACTIVE);
        LocalBroadcastManager.getInstance(MepClient.application).registerReceiver(lastActiveReceiver, filter2);

        IntentFilter filter3 = new IntentFilter();
        filter3.addAction(IntentActions.ACTION_CHAT_OPEN);
        LocalBroadcastManager.getInstance(MepClient.application).registerReceiver(chatOpenReceiver, filter3);
    }

    /**
     * Sets up the receivers, the meet-details launch callback, the recurrence provider and the
     * meet limit dialogs. It reads MepClient.application through registerBroadcastReceivers.
     */
    public static void initialize() {
        registerBroadcastReceivers();

        AppContext.getGaldaZa().setLaunchCallback(new BinderNavigator.LaunchCallback() {
            @Override
            public void launch(Context context, Bundle params) {
                // Starting a fragment for a result needs an Activity, so launches from any other
                // context are silently ignored.
                if (context instanceof Activity) {
                    String className = MeetDetailsFragment.class.getName();
                    DimenUtil.startFragmentForResult((Activity)context, 0x85, BinderNavigator.getActivityClass(8), className, params, "MeetDetails");
                }
            }
        });

        AppContext.getGaldaZa().setRecurrenceProvider(new RecurrenceProvider());
        registerMeetLimitListener();
    }

    public static boolean isLiveChatEnabled() {
        return SessionManager.getInstance()
                .getSessionInfo()
                .getGroup()
                .isIgnoreEmailVerification();
    }

    /**
     * Fetches the office-hour status before opening a live chat. The status is stored only on
     * success, but the chat opens either way, so a failed read never blocks the open.
     */
    private static void readOfficeHourStatus(String chatId, ApiCallback<Void> apiCallback) {
        Runnable r = () -> onOfficeHourReady(chatId, apiCallback);
        Callback<Integer> cb = new Callback<Integer>() {
            @Override
            public void onCompleted(Integer bhStatus) {
                Log.d(TAG, "readOfficeHourStatus: success");
                AppContext.getGaldaZa().getOfficeHourStatus().set(bhStatus);
                r.run();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "readOfficeHourStatus: errorCode={}, message={}", errorCode, errorMessage);
                r.run();
            }
        };
        SessionManager.getInstance().getSessionInfo().getOfficeHourStatus(cb);
    }

    /**
     * Opens the chat with feed sequence 0 and reports completion at once, without waiting for
     * MepClient.openChat's own result.
     */
    private static void onOfficeHourReady(String chatId, ApiCallback<Void> apiCallback) {
        MepClient.openChat(chatId, 0L, null);
        if (apiCallback != null) {
            apiCallback.onCompleted(null);
        }
    }

    public static ObservableField<Boolean> getMeetJoinedFlag() {
        return MeetFeatureConfig.userPresenceFlag;
    }

    public static ObservableField<Boolean> getShowOooOnly() {
        return MeetFeatureConfig.showOooOnly;
    }

    public static ObservableField<Boolean> getSessionExpiredFlag() {
        return ClientState.sessionExpiredFlag;
    }

    /**
     * Maps an SDK error code to the public code. For example 3, 4, 8 and 10 all become 107, and
     * any unlisted code, such as 0, becomes 108.
     */
    public static int mapMepErrorCode(int code) {
        int emCode;
        switch (code) {
            case 1:
                emCode = 103;
                break;
            case 2:
            case 5:
                emCode = 104;
                break;
            case 3:
            case 4:
            case 8:
            case 10:
                emCode = 107;
                break;
            case 6:
                emCode = 102;
                break;
            case 7:
            case 9:
                emCode = 105;
                break;
            case 11:
                emCode = 106;
                break;
            case 12:
                emCode = 112;
                break;
            default:
                emCode = 108;
                break;
        }
        return emCode;
    }

    /**
     * Picks the first non-zero timeout in seconds, in this order: the client timeout (for
     * customers only), the group interval, then localSessionTimeout. Example: a group interval of
     * 1800 gives 1,800,000 ms. When all are 0 it uses a fixed 3,000,000,000, which is not
     * multiplied because it is already in milliseconds.
     */
    private static long getSessionTimeoutMillis() {
        long interval = 0;
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isCustomer()) {
            interval = SessionManager.getInstance().getSessionInfo().getGroup().getSessionTimeoutClient();
        }
        if (interval == 0) {
            interval = SessionManager.getInstance().getSessionInfo().getGroup().getSessionTimeoutInterval();
        }
        if (interval == 0) {
            // Use local config
            Log.d("MEPClientInternal", "readSessionExpiredConfig: use local config");
            interval = localSessionTimeout;
        }
        if (interval == 0) {
            interval = 3000000000L;
        } else {
            // Multiplying the long by a long literal keeps the arithmetic in 64 bits.
            interval = interval * 1000l;
        }
        Log.v(TAG, "readSessionExpiredConfig() return {} seconds", String.valueOf(interval / 1000));
        return interval;
    }

    /**
     * A last-active time of 0 means nothing was recorded and never counts as timed out. Example: a
     * timeout of 1,800,000 ms with last activity 2,000,000 ms ago returns true.
     */
    public static boolean isSessionTimedOut() {
        long lastActiveTime = MepClient.getLastActiveTimestamp();
        // Timeout in milliseconds
        long timeout = getSessionTimeoutMillis();
        Log.d(TAG, "calcSessionTimedOut: lastActiveTime={}, timeout={}", lastActiveTime, timeout);
        return lastActiveTime == 0 ? false : (System.currentTimeMillis() - lastActiveTime >= timeout);
    }

    /**
     * Only intents addressed to the current user can report a timeout. In site-name mode the
     * intent's own account domain is checked, and an account that cannot be found means not timed
     * out; otherwise the base domain is checked.
     */
    public static boolean isCurrentSessionTimeout(Intent intent) {
        if (!isCurrentUserIntent(intent)) {
            return false;
        }
        boolean isTimeout;
        if (UiUtils.isSiteNameEnabled(MepClient.application)) {
            AccountEntity account = getAccountFromIntent(intent);
            isTimeout = account == null ? false : AccountManager.isSessionTimedOut(account.getDomain());
        } else {
            isTimeout = AccountManager.isSessionTimedOut(ChatClientDelegateImpl.getInstance().getBaseDomain());
        }
        Log.d(TAG, "isCurrentSessionTimeout: timeout={}", isTimeout);
        return isTimeout;
    }

    /**
     * Checks the "user_id" extra first and falls back to "userId" when that one is empty; returns
     * null for a null intent.
     */
    @Nullable
    public static String getUserIdFromIntent(Intent intent) {
        String userId = null;
        if (intent != null) {
            userId = intent.getStringExtra("user_id");
            if (TextUtils.isEmpty(userId)) {
                userId = intent.getStringExtra("userId");
            }
        }
        return userId;
    }

    /**
     * An intent without a user id never matches, even when the current user id is empty too.
     */
    public static boolean isCurrentUserIntent(Intent intent) {
        String userId = getUserIdFromIntent(intent);
        return !TextUtils.isEmpty(userId) && TextUtils.equals(userId, AppContext.getCurrentUserId());
    }

    /**
     * Installs one meet listener in MeetStateHolder that shows alerts for participant, invite and
     * duration limits and ignores every other event. Setting it replaces any earlier listener.
     */
    private static void registerMeetLimitListener() {
        AbstractMeetListener meetListener = new AbstractMeetListener() {
            @Override
            public void onMeetStarted() {}
            @Override
            public void onParticipantJoined(String memberId, long left) {}

            @Override
            public void onStatusChanged(String statEvent, long limit) {
                MXAlertDialog.showAlertDialog(AppContext.getContext(), null,
                        AppContext.getFormattedString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo, limit),
                        R.string.Dismiss, null);
            }

            @Override
            public void onParticipantLeft(String memberId, long left) {}
            @Override
            public void onMeetEnded() {}
            @Override
            public void onInviteLimitReached(long limit, long invited) {
                // The counts appear as "(invited/limit)", for example "(50/50)".
                MXAlertDialog.showAlertDialog(AppContext.getContext(),
                        AppContext.getString(R.string.Unable_to_invite),
                        String.format("%s (%d/%d)", AppContext.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting), invited, limit),
                        R.string.Dismiss,
                        null);
            }

            @Override
            public void onDurationChanged(long duration) {
                // duration is in milliseconds and is converted to whole hours with integer
                // division, so 5,400,000 ms is shown as 1.
                MXAlertDialog.showMessageDialog(AppContext.getContext(), AppContext.getFormattedString(R.string.Meeting_can_only_last_up_to_x_hours, duration/(60 * 60 * 1000)), null);
            }

            @Override
            public void onTimeWarning(long minutesLeft) {

            }

            @Override
            public void onParticipantsChanged(String sessionId, long cur, long total) {

            }
        };
        MeetStateHolder.setListener(meetListener);
    }

    /**
     * Dismisses first, then starts login for the captured domain, then forwards the click to
     * listener.
     */
    private static void onExpiredLoginClick(Activity activity, String domain, Intent intent, DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click positive button");
        dialog.dismiss();
        LoginNavigator.startLoginWithNextTask(activity, domain, intent, true);
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    private static void onExpiredConfirmClick(DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click positive button");
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    /**
     * The snackbar and listener run while the dialog is still showing; it is dismissed last.
     */
    private static void onExpiredDismissClick(AccountEntity account, Activity activity, DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click negative button");
        if (account != null) {
            AccountManager.getInstance().showLoggedOutSnackbar(activity, account);
        }
        if (listener != null) {
            listener.onClick(dialog, which);
        }
        dialog.dismiss();
    }

    /**
     * Unlike onExpiredDismissClick, this one dismisses before notifying listener.
     */
    private static void onExpiredCancelClick(DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    /**
     * Returns true when linked. Otherwise it reports MEPNotLinkedError to the callback and returns
     * false.
     */
    static boolean checkLoggedIn(ApiCallback<? extends Object> apiCallback) {
        if(!MepClient.isLinked()) {
            Log.w(TAG, "MEPClient: not logged in!");
            if(apiCallback != null) {
                MeetErrorCode errorCode = MeetErrorCode.MEPNotLinkedError;
                apiCallback.onError(errorCode.getCode(), errorCode.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Reversed sense compared with checkLoggedIn: returns true when live chat is blocked, after
     * reporting why. The checks run in order: linked, live chat enabled for the group, user is a
     * customer. Only the first failing check is reported.
     */
    static boolean checkLiveChatAllowed(ApiCallback<Void> apiCallback) {
        if(!MepClient.isLinked()) {
            Log.w(TAG, "openLiveChat: not logged in!");
            if(apiCallback != null) {
                MeetErrorCode errorCode = MeetErrorCode.MEPNotLinkedError;
                apiCallback.onError(errorCode.getCode(), errorCode.getMessage());
            }
            return true;
        }
        if(!SessionManager.getInstance().getSessionInfo().getGroup().isAcdEnabled()) {
            Log.w(TAG, "openLiveChat: admin disabled live chat capability!");
            if(apiCallback != null) {
                MeetErrorCode errorCode = MeetErrorCode.MEPPermissionError;
                apiCallback.onError(errorCode.getCode(), errorCode.getMessage());
            }
            return true;
        }
        if(!ProfileInteractorImpl.getInstance().getBinderInfo().isCustomer()) {
            Log.w(TAG, "openLiveChat: only customer can start live chat!");
            if(apiCallback != null) {
                MeetErrorCode errorCode = MeetErrorCode.MEPPermissionError;
                apiCallback.onError(errorCode.getCode(), "Current user not allowed, only customer can open live chat.");
            }
            return true;
        }
        return false;
    }

    /**
     * Reports whether the given domains differ from the client's current ones. An empty domain
     * never counts as a change. The https and wss domains are compared only when both are
     * non-empty. Example: same base, same https, different wss gives true.
     */
    public static boolean isDomainChanged(String domain, String domain2, String domain3) {
        boolean changed = false;
        changed = !TextUtils.isEmpty(domain) && !TextUtils.equals(domain, ChatClientDelegateImpl.getInstance().getBaseDomain());
        if (TextUtils.isEmpty(domain2) || TextUtils.isEmpty(domain3)) return changed;
        changed |= !(TextUtils.equals(domain2, ChatClientDelegateImpl.getInstance().getHttpsDomain()) &&
                TextUtils.equals(domain3, ChatClientDelegateImpl.getInstance().getWssDomain()));
        return changed;
    }

    /**
     * With a meet in progress the user must first confirm leaving it through a dialog. Otherwise
     * the listener, when set, gets the account at once.
     */
    public static void safeSwitchAccount(@NonNull Context context, @NonNull AccountEntity account, AccountSwitchListener l) {
        Log.d(TAG, "checkSwitchConditions: ");
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "safeSwitchAccount: meet existing");
            AppUiUtils.showSwitchMeetDialog(context, (dialog, which) -> onSwitchConfirmClick(context, l, account, dialog, which));
        } else if (l != null) {
            l.onAccountReady(account);
        }
    }

    /**
     * Looks up the chat and opens it. Missing chats and meet, SR, transaction, subscription and
     * board-type-200 binders are rejected as not found. ACD chats also require a user who is not
     * restricted and a known routing-channel contact. Lookup errors are mapped through
     * convertToSDKErrorCode and then mapMepErrorCode.
     */
    public static void openChatInternal(@NonNull final String chatId, final long feedSequence, final Bundle args, ApiCallback<Void> apiCallback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, feedSequence);

        if(!checkLoggedIn(apiCallback)) {
            return;
        }

        Callback<UserBinder> cb = new Callback<UserBinder>() {
            @Override
            public void onCompleted(final UserBinder userBinder) {

                if (userBinder == null || userBinder.isMeet() || userBinder.isSr() || userBinder.isTransaction() || userBinder.isSubscription()
                        || userBinder.isBoardType200()) {
                    Log.w(TAG, "openChat: chat not exists or type not supported.");
                    if (apiCallback != null) {
                        MeetErrorCode errorCode = MeetErrorCode.MEPObjectNotFoundError;
                        apiCallback.onError(errorCode.getCode(), errorCode.getMessage());
                    }
                    return;
                }

                // Prefers the activity currently tracked and otherwise falls back to the
                // application context.
                Context context = ActivityTracker.getInstance().getCurrentContext();
                if (context == null) {
                    context = MepClient.application;
                }
                if (userBinder.isAcd()) {
                    if (ProfileInteractorImpl.getInstance().getBinderInfo().isRestrictedUser()){
                        if (apiCallback != null) {
                            MeetErrorCode errorCode = MeetErrorCode.MEPPermissionError;
                            apiCallback.onError(errorCode.getCode(), errorCode.getMessage());
                        }
                        return;
                    }
                    if (ContactLookup.findContactById(userBinder.getRoutingChannel()) == null) {
                        if (apiCallback != null) {
                            MeetErrorCode errorCode = MeetErrorCode.MEPPermissionError;
                            apiCallback.onError(errorCode.getCode(), errorCode.getMessage());
                        }
                        return;
                    }
                }
                Intent intent = OpenChat.ChatActivity.getStartIntent(context, userBinder, String.valueOf(feedSequence), args);
                context.startActivity(intent);

                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode2, String errorMsg2) {
                if (apiCallback != null) {
                    apiCallback.onError(mapMepErrorCode(ErrorCodeUtils.convertToSDKErrorCode(errorCode2)), errorMsg2);
                }
            }
        };
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(chatId, cb);
    }

    /**
     * Wraps showWarning into the "show_no_feed_found_warning" argument and hands over to
     * openChatInternal.
     */
    public static void openChat(@NonNull String chatId, long feedSequence, boolean showWarning, ApiCallback<Void> apiCallback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, feedSequence);
        if (!checkLoggedIn(apiCallback)) return;
        Bundle args = new Bundle();
        args.putBoolean("show_no_feed_found_warning", showWarning);

        openChatInternal(chatId, feedSequence, args, apiCallback);
    }

    public static Fragment createBinderFragment(UserBinder binder, ActionListener cb){
        return MeetDetailsFragment.newInstance(binder, cb, true);
    }

    /**
     * A null entity is rejected as not found. When the entity already has a binder id that chat is
     * opened. Otherwise an ACD board is created for the entity's sequence first and the returned
     * chat id is opened. Both paths read the office-hour status before opening.
     */
    public static void openLiveChat(BinderEntity entity, ApiCallback<Void> apiCallback) {
        if (entity == null) {
            Log.w(TAG, "openLiveChat: {}", "invalid channel");
            if (apiCallback != null) {
                apiCallback.onError(MeetErrorCode.MEPObjectNotFoundError.getCode(), "invalid channel");
            }
            return;
        }

        // Check pre-conditions, logged in, group allowed, user role etc.
        if (checkLiveChatAllowed(apiCallback)) {
            return;
        }

        if (!TextUtils.isEmpty(entity.getBinderId())) {
            readOfficeHourStatus(entity.getBinderId(), apiCallback);
        } else {
            Callback<String> callback = new Callback<String>() {
                @Override
                public void onCompleted(String chatId) {
                    readOfficeHourStatus(chatId, apiCallback);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "errorCode=" + errorCode + ", message=" + errorMessage);

                    if (apiCallback != null) {
                        apiCallback.onError(mapMepErrorCode(ErrorCodeUtils.convertToSDKErrorCode(errorCode)), errorMessage);
                    }
                }
            };

            LocalBoardUtils.createACDBoard(callback, "", entity.getSequence());
        }
    }

    /**
     * A call can be accepted only when the meet has not ended, no other meet is running, the
     * client is connected, and, for UC meets, the device is not in a phone call. The first failing
     * check decides the result.
     */
    public static boolean canAccept(@NonNull UserBinder binder) {
        if (binder.isMeetEnded()) {
            Log.d(TAG, "canAccept: meet ended");
            return false;
        }
        if (LiveMeetManager.isMeetInProgress()) {
            Log.d(TAG, "canAccept: already in a meet");
            return false;
        }
        if (LoggerProvider.getInstance().getConnectionState() != BinderSdk.ConnectionState.CONNECTED) {
            Log.d(TAG, "canAccept: user offline");
            return false;
        }
        if (binder.isUCMeet() && UiUtils.isInPhoneCall(AppContext.getContext())) {
            Log.d(TAG, "canAccept: in phone call");
            return false;
        }
        return true;
    }

    /**
     * A UC meet opens the call screen with its host as the call peer. Any other meet, or a null
     * meet, opens the live-meet page. Completion is reported right after navigation starts.
     */
    static void handleJoinMeetSuccess(MeetSession meetSession, ApiCallback<Void> apiCallback) {
        Log.d(TAG, "handleJoinMeetSuccess: ");
        MeetImpl meet = (MeetImpl)meetSession.getMeet();
        // Show start up page, for UC, it's phone call, for others, it's live meet page.
        if (meet != null && meet.isUCMeet()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("call_peer_user", meet.getHost());
            BinderNavigator.navigateToMeet(MepClient.application, meet, bundle);
        } else {
            BinderNavigator.navigateToLiveMeet(MepClient.application, null);
        }

        if(apiCallback != null) {
            apiCallback.onCompleted(null);
        }
    }

    /**
     * Maps join errors: 11 gives MEPMeetEndedError, 12 gives MEPIncorrectMeetPasswordError, 7
     * gives MEPObjectNotFoundError, and 6 or 3 give MEPPermissionError with the original message
     * kept. Any other code passes through unchanged.
     */
    static void handleJoinMeetFailed(int errorCode, String errorMsg, ApiCallback<Void> apiCallback) {
        Log.d(TAG, "handleJoinMeetFailed: ");
        if(errorCode == 11) {
            if(apiCallback != null) {
                MeetErrorCode sdkError = MeetErrorCode.MEPMeetEndedError;
                apiCallback.onError(sdkError.getCode(), sdkError.getMessage());
            }
        } else if(errorCode == 6) {
            if(apiCallback != null) {
                apiCallback.onError(MeetErrorCode.MEPPermissionError.getCode(), errorMsg);
            }
        } else if(errorCode == 12) {
            if(apiCallback != null) {
                MeetErrorCode sdkError = MeetErrorCode.MEPIncorrectMeetPasswordError;
                apiCallback.onError(sdkError.getCode(), sdkError.getMessage());
            }
        } else if(errorCode == 7) {
            if(apiCallback != null) {
                MeetErrorCode sdkError = MeetErrorCode.MEPObjectNotFoundError;
                apiCallback.onError(sdkError.getCode(), sdkError.getMessage());
            }
        } else if(errorCode == 3) {
            if(apiCallback != null) {
                MeetErrorCode sdkError = MeetErrorCode.MEPPermissionError;
                apiCallback.onError(sdkError.getCode(), errorMsg);
            }
        } else {
            if(apiCallback != null) {
                apiCallback.onError(errorCode, errorMsg);
            }
        }
    }

    /**
     * Only the positive button leaves the meet: it shows a progress HUD that AccountSwitchCallback
     * later dismisses. Every other button cancels the switch.
     */
    private static void onSwitchConfirmClick(Context context, AccountSwitchListener l, AccountEntity account, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ProgressHudManager.showProgress(context);
            LiveMeetManager.getInstance().leaveMeet2(new AccountSwitchCallback(l, account));
        } else {
            if (l != null) {
                Log.d(TAG, "checkSwitchConditions: cancel switching");
                l.onCancel();
            }
        }
    }

    /**
     * Returns null when multi-account mode is off, and otherwise the stored account matching the
     * intent's user id, if any.
     */
    @Nullable
    public static AccountEntity getAccountFromIntent(Intent intent) {
        String userId = getUserIdFromIntent(intent);
        return AppConfig.isMultiAccountEnabled(MepClient.application) ? new AccountListInteractor().findBinderById(userId) : null;
    }

    /**
     * Deletes the account without waiting for the deletion to finish, then starts login for its
     * domain with intent as the next task.
     */
    private static void onExpiredLoginRelogin(AccountEntity account, Activity activity, Intent intent, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount2(account, null);
        LoginNavigator.startLoginWithNextTask(activity, account.getDomain(), intent, true);
    }

    private static void logoutAndOpenUrl(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount2(account, null);
        UrlOpener.openUrl(activity, account.getLogoutUrl(), null, null);
    }

    private static void logoutAndSignOut(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount2(account, null);
        AccountManager.getInstance().showLoggedOutSnackbar(activity, account);
    }

    /**
     * Uses the value of the first "invitation_message" tag. A missing, empty or whitespace-only
     * value falls back to the default welcome string.
     */
    @NonNull
    public static String getInvitationMessage() {
        String useCustomizeMessage = null;
        List<MxTag> tags = ProfileInteractorImpl.getInstance().getTags();
        if (tags != null) {
            for (MxTag tag : tags) {
                String key = tag.getKey();
                if ("invitation_message".equals(key)) {
                    useCustomizeMessage = tag.getValue();
                    break;
                }
            }
        }
        if (useCustomizeMessage == null || TextUtils.isEmpty(useCustomizeMessage.trim())) {
            useCustomizeMessage = getApplication().getString(R.string.Welcome_Thank_you_for_accepting_my_invitation);
        }
        return useCustomizeMessage;
    }

    /**
     * Site-name mode stores the timestamp per base domain through AccountManager; otherwise it
     * goes into the single shared-preferences key that getLastActiveTime reads.
     */
    public static void updateLastActiveTime(long currentTime) {
        if (UiUtils.isSiteNameEnabled(MepClient.application)) {
            AccountManager.setLastActiveTimestamp(ChatClientDelegateImpl.getInstance().getBaseDomain(), currentTime);
        } else {
            SharedPrefsUtils.put(MepClient.application, LAST_ACTIVE_TIMESTAMP, currentTime);
        }
    }
}
