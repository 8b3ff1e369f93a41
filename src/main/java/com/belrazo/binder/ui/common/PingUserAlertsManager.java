/*
 * Shows a snackbar alert in a chat when the users a message would reach are out of office, offline
 * or idle, and may offer a backup contact. checkIfNeedShowAlert picks the target members from the
 * binder and queries their presence asynchronously. checkPresence sends the result to the
 * out-of-office-only check for internal users, or to the full check otherwise. Both checks drop
 * users whose presence update time equals the one recorded in the static JSON cache, build the
 * message, show it through the inner dialog and then record the shown times. While the snackbar is
 * visible, a presence listener watches the binder's meet user and dismisses or rebuilds the alert
 * when its state or backup contact changes.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import config.AppConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.board.PresenceManager;
import app.board.SessionManager;
import app.callback.Callback;
import app.callback.PresenceInteractor;
import app.callback.PresenceInteractor.PresenceData;
import app.callback.ProfileInteractorImpl;
import app.util.BinderUtil2;
import util.UserNames;

import util.StringUtils;
import core.AppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class PingUserAlertsManager {
    private static final String TAG = "PingUserAlertsManager";
    /**
     * Non-owner members seen by getEffectMembers, keyed by user id. Entries are only added in this
     * class, and the map is used to skip a backup contact who is already a member.
     */
    private final Map<String, BoardUser> membersById;
    /**
     * JSON text mapping a user id to the last shown presence update time, stored as a string.
     * Being static, it is shared by every instance. An empty value means nothing is remembered, so
     * any alert can show.
     */
    public static String cacheValue = "";
    private final PresenceManager presenceManager;
    private Context context;
    private View anchorView;
    private PingUserAlertsDialog alertDialog;
    /**
     * binder, userIds, members and userSelectListener keep the arguments of the last
     * checkIfNeedShowAlert call so presenceListener can repeat the same check later.
     */
    private UserBinder binder;
    private List<String> userIds;
    private List<BoardUser> members;
    private UserSelectListener userSelectListener;
    /**
     * Set only by checkOfflineIdleStatus and reset to null at the start of each run. It holds the
     * meet user's extra presence contact when that contact is not already a member.
     */
    private UserBase backupUser;
    /**
     * The binder's meet info user. presenceListener reacts only to changes for this user, and the
     * dismiss callback clears it.
     */
    private UserBase binderUser;

    public PingUserAlertsManager(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;
        // Read once here; the listener is attached to this manager only while the snackbar is
        // shown.
        presenceManager = SessionManager.getInstance().getPresenceManager();
        // One dialog per manager, so later alerts update or replace the same snackbar.
        alertDialog = new PingUserAlertsDialog();
        membersById = new HashMap<>();
    }

    /**
     * Used for internal users: only out-of-office status produces an alert, and offline or idle
     * users are ignored.
     */
    private void checkOooStatus(List<BoardUser> effectMembers, List<PresenceData> data, UserBinder binder) {
        Log.d(TAG, "checkOOOStatus: presenceDataList:{}", data);
        List<PresenceData> oooList = new ArrayList<>();
        for (PresenceData item : data) {
            if (isOutOfOffice(item)) {
                // getLastShowTime returns -1 when the user is not cached, so a first alert shows
                // unless updateTime is -1. Once shown, the same updateTime is skipped until the
                // presence changes.
                if (item.updateTime != getLastShowTime(item.userId))
                    oooList.add(item);
            }
        }
        Log.d(TAG, "checkOOOStatus: oooList:{}", oooList);
        if (!oooList.isEmpty()) {
            List<String> nameList = new ArrayList<>();
            for (PresenceData item : oooList) {
                // Names follow the order of oooList. A member id matching more than once adds its
                // name each time.
                for (UserBase member : effectMembers) {
                    if (TextUtils.equals(member.getUserId(), item.userId)) {
                        nameList.add(UserNames.getDisplayNameForBinder(member, binder));
                    }
                }
            }

            int count = oooList.size();
            String message = "";
            String detail = "";
            boolean needShowInvite = false;
            if (count == 1) {
                String reason = "";
                // A non-negative index takes precedence over the free text. Index 1 gives the
                // standard out-of-office sentence, but index 0 gives an empty reason and the
                // generic message even when message is set.
                if (oooList.get(0).index >= 0) {
                    reason = getOutOfOfficeText(oooList.get(0).index);
                } else if (!TextUtils.isEmpty(oooList.get(0).message)) {
                    reason = oooList.get(0).message;
                }
                if (TextUtils.isEmpty(reason)) {
                    message = context.getString(R.string.Ping_user_alert_msg_ooo, util.StringUtils.join(nameList, ", "));
                } else {
                    message = context.getString(R.string.Ping_user_alert_msg_ooo_2, util.StringUtils.join(nameList, ", "));
                    detail = reason;
                }
            } else {
                message = context.getString(R.string.Ping_user_alert_msg_more_than_one_user, util.StringUtils.join(nameList, ", "));
                // The multi-user flag is passed as the hasOfflineUser argument, so several
                // out-of-office users get the offline icon.
                needShowInvite = true;
            }
            alertDialog.showAlert(context, anchorView, message, detail, needShowInvite, false, null, null, userSelectListener, snackbarCallback);
            // Recording after showing keeps the next check silent while these users keep the same
            // update times.
            updateCache(oooList);
        }
    }

    /**
     * Used for external users. Each presence item is sorted into out of office, idle or offline,
     * and the meet user's item is also checked for a backup contact.
     */
    private void checkOfflineIdleStatus(List<BoardUser> effectMembers, List<PresenceData> data, UserBinder binder) {
        Log.d(TAG, "checkOfflineIdleStatus: presenceDataList:{}", data);
        List<PresenceData> oooList = new ArrayList<>();
        List<PresenceData> offlineList = new ArrayList<>();
        List<PresenceData> idleList = new ArrayList<>();
        backupUser = null;
        // Both are reset per run so a backup from an earlier check never leaks into this message.
        binderUser = binder.getMeetInfo();
        boolean isAuthorizedAddBinder = ProfileInteractorImpl.getInstance().getBinderInfo().isOooEnabled();
        for (PresenceData item : data) {
            if (isOutOfOffice(item)) {
                if (item.updateTime != getLastShowTime(item.userId))
                    oooList.add(item);
            } else if (isOffline(item)) {
                if (isIdle(item)) {
                    // An idle user with idle alerts turned off is dropped entirely, not moved to
                    // the offline list.
                    if (isIdleAlertEnabled() && item.updateTime != getLastShowTime(item.userId)) {
                        idleList.add(item);
                        Log.d(TAG, "checkOfflineIdleOooStatus:idleList userId:{} updatedTime:{}", item.userId, item.updateTime);
                    }
                } else {
                    if (item.updateTime != getLastShowTime(item.userId)) {
                        offlineList.add(item);
                        Log.d(TAG, "checkOfflineIdleOooStatus:offlineList userId:{} updatedTime:{}", item.userId, item.updateTime);
                    }
                }
            }
            // This runs regardless of which list the item joined. For a meet binder with the
            // out-of-office feature enabled, the meet user's extra contact becomes the backup
            // unless membersById already holds that user. A later matching item overwrites it.
            if (isAuthorizedAddBinder && BinderUtil2.isMeetBinder(binder.getBinder()) && item.userId.equals(binderUser.getUserId())) {
                if (item.extra != null && !membersById.containsKey(item.extra.getUserId())) {
                    backupUser = item.extra;
                }
            }
        }
        Log.d(TAG, "checkOfflineIdleOooStatus: oooList:{}", oooList);
        Log.d(TAG, "checkOfflineIdleOooStatus: offlineList:{}", offlineList);
        Log.d(TAG, "checkOfflineIdleOooStatus: idleList:{}", idleList);
        if (!oooList.isEmpty() || !offlineList.isEmpty() || !idleList.isEmpty()) {
            List<String> nameList = new ArrayList<>();
            // Names are collected out-of-office first, then offline, then idle, so the joined text
            // follows that order rather than the order of the presence data.
            for (PresenceData item : oooList) {
                for (UserBase member : effectMembers) {
                    if (TextUtils.equals(member.getUserId(), item.userId)) {
                        nameList.add(UserNames.getDisplayNameForBinder(member, binder));
                    }
                }
            }
            for (PresenceData item : offlineList) {
                for (UserBase member : effectMembers) {
                    if (TextUtils.equals(member.getUserId(), item.userId)) {
                        nameList.add(UserNames.getDisplayNameForBinder(member, binder));
                    }
                }
            }
            for (PresenceData item : idleList) {
                for (UserBase member : effectMembers) {
                    if (TextUtils.equals(member.getUserId(), item.userId)) {
                        nameList.add(UserNames.getDisplayNameForBinder(member, binder));
                    }
                }
            }
            Log.d(TAG, "checkOfflineIdleOooStatus: nameList:{}", nameList.toString());
            String message = "";
            String detail = "";
            boolean hasOfflineUser = false;
            boolean hasIdleUser = false;
            // With one user in total, exactly one list holds a single item, so exactly one branch
            // below sets the text and the icon flag for that category.
            if ((oooList.size() + offlineList.size() + idleList.size()) == 1) {
                if (idleList.size() == 1) {
                    message = context.getString(R.string.Ping_user_alert_msg_idle, util.StringUtils.join(nameList, ", "));
                    hasIdleUser = true;
                } else if (offlineList.size() == 1) {
                    message = context.getString(R.string.Ping_user_alert_msg_offline, util.StringUtils.join(nameList, ", "));
                    hasOfflineUser = true;
                } else if (oooList.size() == 1) {
                    String reason = "";
                    if (oooList.get(0).index >= 0) {
                        reason = getOutOfOfficeText(oooList.get(0).index);
                    } else if (!TextUtils.isEmpty(oooList.get(0).message)) {
                        reason = oooList.get(0).message;
                    }
                    if (TextUtils.isEmpty(reason)) {
                        // The backup sentence is used only when a backup was found and the current
                        // user may add binder members. When a reason exists, detail still carries
                        // it for the fold-out line.
                        if (backupUser != null && BinderUtil2.canAddBinderMember(binder)) {
                            message = context.getString(R.string.X_is_currently_out_of_office_if_you_have_any_urgent_issues_feel_free_to_chat_with_Y, util.StringUtils.join(nameList, ", "), UserNames.getNameOrEmail(backupUser));
                        } else {
                            message = context.getString(R.string.Ping_user_alert_msg_ooo, util.StringUtils.join(nameList, ", "));
                        }
                    } else {
                        if (backupUser != null && BinderUtil2.canAddBinderMember(binder)) {
                            message = context.getString(R.string.X_is_currently_out_of_office_if_you_have_any_urgent_issues_feel_free_to_chat_with_Y, util.StringUtils.join(nameList, ", "), UserNames.getNameOrEmail(backupUser));
                        } else {
                            message = context.getString(R.string.Ping_user_alert_msg_ooo_2, util.StringUtils.join(nameList, ", "));
                        }
                        detail = reason;
                    }
                }
            } else {
                // For two or more users the alert always carries the offline flag and never the
                // idle flag, so getIconRes shows the offline icon. For example, one idle and one
                // out-of-office user yield the offline icon and the multi-user text.
                message = backupUser != null && BinderUtil2.canAddBinderMember(binder) ? context.getString(R.string.The_following_users_are_currently_offline__if_you_have_any_urgent_issues_feel_free_to_chat_with_Y, util.StringUtils.join(nameList, ", "), UserNames.getNameOrEmail(backupUser)) : context.getString(R.string.Ping_user_alert_msg_more_than_one_user, util.StringUtils.join(nameList, ", "));
                hasOfflineUser = true;
            }
            alertDialog.showAlert(context, anchorView, message, detail, hasOfflineUser, hasIdleUser, backupUser, binderUser, userSelectListener, snackbarCallback);
            // All three lists are cached together so every named user stays suppressed until their
            // update time changes.
            List<PresenceData> temp = new ArrayList<>();
            temp.addAll(oooList);
            temp.addAll(offlineList);
            temp.addAll(idleList);
            updateCache(temp);
        }
    }

    /**
     * Reads the idle alert setting from the chat manager on each call, so a change takes effect on
     * the next check.
     */
    private boolean isIdleAlertEnabled() {
        boolean idleAlertEnabled = SessionManager.getInstance().getChatManager().isIdleAlertEnabled();
        Log.d(TAG, "checkOrgConfig: idleAlertEnabled: {}", idleAlertEnabled);
        return idleAlertEnabled;
    }

    /**
     * Checks the queried presence data; internal users only get out-of-office alerts
     */
    private void checkPresence(final List<BoardUser> effectMembers, List<PresenceData> presenceDataList, UserBinder binder) {
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isInternalUser()) {
            Log.d(TAG, "checkPresence: isInternalUser");
            checkOooStatus(effectMembers, presenceDataList, binder);
        } else {
            Log.d(TAG, "checkPresence: isExternalUser");
            checkOfflineIdleStatus(effectMembers, presenceDataList, binder);
        }
    }

    /**
     * Returns null when no alert is possible: an empty member id in a one-on-one chat, or no
     * mentioned ids in a group. Returns an empty list when binder or members is null. The caller
     * treats both results as nothing to check.
     */
    private List<BoardUser> getEffectMembers(UserBinder binder, List<String> userIds, List<BoardUser> members) {
        List<BoardUser> effectMembers = new ArrayList<>();
        if (binder != null && members != null) {
            for (Iterator<BoardUser> it = members.iterator(); it.hasNext(); ) {
                //remove owner here
                BoardUser user = it.next();
                if (user.isOwner()) {
                    // This removes owners from the caller's list itself, so members stays
                    // owner-free for later calls and the size test below counts only non-owners.
                    it.remove();
                    continue;
                }
                membersById.put(user.getUserId(), user);
            }
            // Two non-owners means a one-on-one chat; mentioned ids are ignored here. For example,
            // members [owner A, me B, C] becomes [B, C], and C becomes the counterpart.
            if (members.size() == 2) { //Oneone
                BoardUser counterPart = null;
                for (BoardUser member : members) {
                    if (TextUtils.isEmpty(member.getUserId())) {
                        // Any member without an id aborts the whole check with null.
                        return null;
                    }
                    // The last non-self member wins. If both are flagged as myself, counterPart
                    // stays null and no one is added.
                    if (!member.isMyself())
                        counterPart = member;
                }
                // in ACD binders a counterpart with status 10 gets no alert
                if (counterPart != null && counterPart.isBasicType() && !counterPart.isSuspended() && !counterPart.isOwner()
                        && (!binder.isAcd() || counterPart.getStatus2() != 10)) {
                    effectMembers.add(counterPart);
                }
            } else {
                // Group chats alert only about mentioned users, so without mentions nothing is
                // checked.
                if (userIds == null || userIds.isEmpty())
                    return null;
                for (String userId : userIds) {
                    for (BoardUser member : members) {
                        if (TextUtils.equals(userId, member.getUserId())) {
                            // The break stops at the first eligible match. An ineligible member
                            // with the same id does not end the search, and a repeated id in
                            // userIds adds the member again.
                            if (member.isBasicType() && !member.isSuspended() && !member.isOwner()) {
                                effectMembers.add(member);
                                break;
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "getEffectMemberForPingUserAlerts: {}", effectMembers.toString());
        return effectMembers;
    }

    /**
     * Returns the cached update time for userId, or -1 when the cache is empty or has no entry for
     * that user, because org.json's get throws JSONException for a missing key.
     */
    private long getLastShowTime(String userId) {
        Log.d(TAG, "getPingUserAlertLastShowTime: sCacheValue: {}", cacheValue);
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                JSONObject jObject = new JSONObject(cacheValue);
                String value = (String) jObject.get(userId);
                Log.d(TAG, "getPingUserAlertLastShowTime: userId: {} -> value: {}", userId, value);
                return Long.parseLong(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Remembers the presence update time of each shown user so the same alert isn't shown again
     */
    private void updateCache(List<PresenceData> data) {
        // Starts from the existing cache so entries of users not in data are kept. If the cache
        // text cannot be parsed, the empty object is used and older entries are dropped.
        String value = "";
        JSONObject jObject = new JSONObject();
        if (!TextUtils.isEmpty(cacheValue)) {
            try {
                jObject = new JSONObject(cacheValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            for (PresenceData item : data) {
                // Both branches store the same value, so every category is suppressed the same way
                // until its update time changes.
                if (isOutOfOffice(item)) {
                    jObject.put(item.userId, String.valueOf(item.updateTime));
                } else {
                    //after first show for offline alert, we will put the updateTime in cache to make sure next time don't show it again
                    jObject.put(item.userId, String.valueOf(item.updateTime));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        value = jObject.toString();
        Log.d(TAG, "updateUserTag, value: {}", value);
        // Written to the static field, so every instance sees the new times.
        cacheValue = value;
    }

    /**
     * If it's an one-one binder, check if the only member of this binder is ooo/offline
     * If is a group binder, check if the members in mentioned list are ooo/offline
     *
     * @param userIds the mentioned list, used for group binders
     */
    public void checkIfNeedShowAlert(UserBinder binder, final List<String> userIds, final List<BoardUser> members, UserSelectListener userSelectListener) {
        // Without initialized app configuration the check is skipped, and the stored arguments
        // keep their earlier values.
        if (!AppConfig.isInitialized()) {
            return;
        }
        // Stored before filtering so presenceListener can rerun the check with the same inputs.
        this.binder = binder;
        this.userIds = userIds;
        this.members = members;
        this.userSelectListener = userSelectListener;
        UserBinder finalBinder = binder;
        final List<BoardUser> effectMembers = getEffectMembers(binder, userIds, members);
        if (effectMembers == null || effectMembers.isEmpty()) {
            return;
        }
        // The query is asynchronous and the alert appears only from onCompleted. A failed query is
        // just logged, so no alert shows.
        presenceManager.queryPresenceStatuses(effectMembers, new Callback<List<PresenceData>>() {
            @Override
            public void onCompleted(List<PresenceData> presenceDataList) {
                checkPresence(effectMembers, presenceDataList, finalBinder);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "checkIfNeedShowAlert mPresenceManager.queryList: errorCode {} message {}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Registered in snackbarCallback.onShown and removed in onDismissed, so it reacts only while
     * an alert is on screen.
     */
    private final PresenceManager.PresenceUpdateListener presenceListener = new PresenceManager.PresenceUpdateListener() {

        @Override
        public void onPresenceChanged(@NonNull Collection<PresenceData> userPresenceChanges) {
            for (PresenceData data : userPresenceChanges) {
                if (binderUser != null && binderUser.getUserId().equals(data.userId)) {
                    // Only alerts that offered a backup are tracked; without a backup, changes to
                    // the meet user are ignored.
                    if (backupUser != null) {
                        if (isOutOfOffice(data)) {
                            if (data.extra == null) {
                                dismissAlert();
                                // Clearing the whole cache lets the repeated check show the meet
                                // user again even with an unchanged update time. It also forgets
                                // every other user's last shown time.
                                cacheValue = "";
                                checkIfNeedShowAlert(binder, userIds, members, userSelectListener);
                            } else if (!Objects.equals(backupUser.getUserId(), data.extra.getUserId())) {
                                // The backup contact changed, so the check reruns without
                                // dismissing first. showEntity then updates the visible snackbar
                                // in place when it is still on the same anchor.
                                cacheValue = "";
                                checkIfNeedShowAlert(binder, userIds, members, userSelectListener);
                            }
                        } else {
                            // The meet user is no longer out of office, so the alert with the
                            // backup offer is closed.
                            dismissAlert();
                        }
                    }
                }
            }
        }
    };

    public void dismissAlert() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Only index 1 maps to text. Every other index yields an empty string, which callers treat as
     * no reason.
     */
    private static String getOutOfOfficeText(int index) {
        if (index == 1) {
            return AppContext.getString(R.string.Im_currently_out_of_office);
        }
        return "";
    }

    /**
     * Idle needs both status 300 and hasPushNtf, so every idle item also passes isOffline.
     */
    private boolean isIdle(PresenceInteractor.PresenceData item) {
        return item.status == 300 && item.hasPushNtf;
    }

    private boolean isOutOfOffice(PresenceInteractor.PresenceData item) {
        return item.status == 400;
    }

    private boolean isOffline(PresenceInteractor.PresenceData item) {
        return item.status == 300;
    }

    public UserBase getBackupUser() {
        return backupUser;
    }

    /**
     * Non-static inner class: it reads the outer binder and context when building the backup row,
     * and keeps a single snackbar plus a shown flag across alerts. Its anchorView field is
     * separate from the outer one and is used to notice a change of anchor.
     */
    class PingUserAlertsDialog {
        private static final String TAG = "PingUserAlertsDialog";
        private Snackbar snackbar;
        private View anchorView;
        private ImageView logoView;
        private MXBackupUserItemView backupUserView;
        private TextView dismissView;
        private TextView inviteView;
        private ImageView closeView;
        private ImageView foldView;
        TextView messageView;
        TextView detailView;
        private UserSelectListener userSelectListener;
        private Snackbar.Callback snackbarCallback;
        private boolean shown = false;

        public PingUserAlertsDialog() {

        }

        /**
         * Offline wins over idle, and out of office is the fallback when neither flag is set.
         */
        @DrawableRes
        private int getIconRes(AlertEntity entity) {
            if (entity.hasOfflineUser) {
                return R.drawable.ic_offline;
            } else if (entity.hasIdleUser) {
                return R.drawable.ic_idle;
            } else {
                return R.drawable.ic_out_of_office_solid;
            }
        }

        private void showAlert(Context context, View anchorView, String message, String detail, boolean hasOfflineUser, boolean hasIdleUser, UserBase backupUser, UserBase binderUser, UserSelectListener userSelectListener, Snackbar.Callback snackbarCallback) {
            AlertEntity entity = new AlertEntity(context, anchorView, message, detail, hasOfflineUser, hasIdleUser, backupUser, binderUser);
            // Listener and callback are stored before showEntity because createSnackbar attaches
            // snackbarCallback to any new snackbar.
            this.userSelectListener = userSelectListener;
            this.snackbarCallback = snackbarCallback;
            showEntity(entity);
        }

        private Snackbar createSnackbar(AlertEntity entity) {
            Log.d(TAG, "createSnackbar: entity: {}", entity.toString());
            // Indefinite length, so it stays until a button or a dismiss call closes it.
            snackbar = Snackbar.make(entity.anchorView, entity.message, Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snbView = (Snackbar.SnackbarLayout) snackbar.getView();
            // The first child of the snackbar layout is hidden and the inflated layout is inserted
            // at index 0, so the custom view supplies all visible content.
            View textView = snbView.getChildAt(0);
            textView.setVisibility(View.GONE);
            snbView.setBackground(AppContext.getDrawable(R.drawable.ooo_alert__white_background));
            View view = LayoutInflater.from(entity.context).inflate(R.layout.layout_ping_user_alerts_dialog, null);
            messageView = view.findViewById(R.id.tv_message);
            detailView = view.findViewById(R.id.tv_detail);
            logoView = view.findViewById(R.id.iv_logo);
            backupUserView = view.findViewById(R.id.backup_user_view);
            dismissView = view.findViewById(R.id.tv_dismiss);
            inviteView = view.findViewById(R.id.tv_invite);
            closeView = view.findViewById(R.id.iv_close);
            foldView = view.findViewById(R.id.iv_fold);
            foldView.setRotation(0f);
            // On Android Q and later the system may force-darken views. Force dark is turned off
            // here when the app is in dark mode, so the custom background is kept as drawn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //Turn off dark mode in AnroidQ
                if (UiUtils.isDarkMode(entity.context)) {
                    snbView.setForceDarkAllowed(false);
                }
            }
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            dismissView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // Padding is removed so the inflated layout fills the snackbar.
            snbView.setPadding(0, 0, 0, 0);
            snbView.addView(view, 0);
            // The callback ties the presence listener registration to the snackbar's visibility.
            snackbar.addCallback(snackbarCallback);
            return snackbar;
        }

        private void showEntity(final AlertEntity entity) {
            // The alert is built or shown again when there is no snackbar, it was closed through
            // dismiss, it is no longer shown or queued, or the anchor changed. Otherwise the
            // visible snackbar is updated in place.
            if (snackbar == null || !shown || !snackbar.isShownOrQueued() || anchorView != entity.anchorView) {
                Log.d(TAG, "showEntity: entity={}", entity);
                // A new snackbar is created in every case except one: a live snackbar on the same
                // anchor whose shown flag is false. That one is reused and shown again.
                if (snackbar == null || !snackbar.isShownOrQueued() || anchorView != entity.anchorView) {
                    anchorView = entity.anchorView;
                    snackbar = createSnackbar(entity);
                }

                if (messageView != null) {
                    // An empty message keeps the previous text in a reused view.
                    if (!TextUtils.isEmpty(entity.message)) {
                        messageView.setText(entity.message);
                    }
                }
                if (detailView != null) {
                    detailView.setVisibility(View.GONE);
                    if (!StringUtils.isEmpty(entity.detail)) {
                        // The detail is wrapped in double quotes, so a reason Back soon is shown
                        // as "Back soon".
                        detailView.setText("\"" + entity.detail + "\"");
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                logoView.setImageResource(getIconRes(entity));
                // Runs after the detail setup because it may hide the detail again behind the fold
                // toggle.
                updateBackupUserInfoView(entity.binderUser, entity.backupUser, !TextUtils.isEmpty(entity.detail));
                shown = true;
                snackbar.show();
            } else {
                Log.d(TAG, "showEntity: isShown, entity={}", entity);
                if (messageView != null && !TextUtils.isEmpty(entity.message)) {
                    messageView.setText(entity.message);
                }
                if (detailView != null) {
                    detailView.setVisibility(View.GONE);
                    if (!StringUtils.isEmpty(entity.detail)) {
                        detailView.setText("\"" + entity.detail + "\"");
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                logoView.setImageResource(getIconRes(entity));
                updateBackupUserInfoView(entity.binderUser, entity.backupUser, !TextUtils.isEmpty(entity.detail));
                shown = true;
            }

        }

        /**
         * Without a backup, or when the user may not add binder members, only the close button
         * shows. Otherwise the backup row with invite and dismiss buttons replaces it.
         */
        private void updateBackupUserInfoView(UserBase binderUser, UserBase backupUser, boolean hasDetailMessage) {
            Log.d(TAG, "updateBackupUserInfoView: backupUser={}, hasDetailMessage={}", backupUser, hasDetailMessage);
            if (backupUser == null || !BinderUtil2.canAddBinderMember(binder)) { //不能邀请他人
                backupUserView.setVisibility(View.GONE);
                dismissView.setVisibility(View.GONE);
                inviteView.setVisibility(View.GONE);
                closeView.setVisibility(View.VISIBLE);
                foldView.setVisibility(View.GONE);
            } else {
                backupUserView.setVisibility(View.VISIBLE);
                dismissView.setVisibility(View.VISIBLE);
                inviteView.setVisibility(View.VISIBLE);
                closeView.setVisibility(View.GONE);
                backupUserView.bind(backupUser, false);
                inviteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps while offline are ignored and the alert stays open.
                        if (!UiUtils.isOnline(context)) {
                            Log.w(TAG, "onClick: no internet connection!");
                            return;
                        }
                        if (userSelectListener != null) {
                            // The listener receives the binderUser passed with the alert, and the
                            // alert then closes.
                            userSelectListener.onUserSelected(binderUser);
                        }
                        dismiss();
                    }
                });

                // With a backup row the detail starts collapsed. The fold arrow toggles it, with
                // rotation 0 meaning collapsed and 90 meaning expanded.
                if (hasDetailMessage) {
                    detailView.setVisibility(View.GONE);
                    foldView.setVisibility(View.VISIBLE);
                    foldView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (detailView.getVisibility() == View.VISIBLE) {
                                detailView.setVisibility(View.GONE);
                                foldView.setRotation(0f);
                            } else {
                                detailView.setVisibility(View.VISIBLE);
                                foldView.setRotation(90f);
                            }
                        }
                    });
                } else {
                    foldView.setVisibility(View.GONE);
                }
            }
        }

        public void dismiss() {
            // Nulling the snackbar forces showEntity to build a new one next time. shown is
            // cleared even when nothing was visible.
            if (snackbar != null && (snackbar.isShown() || shown)) {
                snackbar.dismiss();
                snackbar = null;
            }
            shown = false;
        }
    }

    /**
     * onShown adds presenceListener. onDismissed runs for any dismissal event; it removes the
     * listener and clears binderUser, so later presence changes are ignored.
     */
    private final Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar transientBottomBar, int event) {
            if (presenceManager != null)
                presenceManager.removePresenceUpdateListener(presenceListener);
            binderUser = null;
        }

        @Override
        public void onShown(Snackbar sb) {
            if (presenceManager != null)
                presenceManager.addPresenceUpdateListener(presenceListener);
        }
    };
    /**
     * Bundles the inputs of one alert so showEntity and getIconRes read them together.
     */
    class AlertEntity {
        Context context;
        View anchorView;
        String message;
        String detail;
        boolean hasOfflineUser;
        final boolean hasIdleUser;
        UserBase backupUser;
        UserBase binderUser;

        public AlertEntity(Context context, View view, String message, String detail, boolean hasOfflineUser, boolean hasIdleUser, UserBase backupUser, UserBase binderUser) {
            this.context = context;
            this.anchorView = view;
            this.message = message;
            this.detail = detail;
            this.hasOfflineUser = hasOfflineUser;
            this.hasIdleUser = hasIdleUser;
            this.backupUser = backupUser;
            this.binderUser = binderUser;
        }

        @Override
        public String toString() {
            return "Entity{" + "context=" + context + ", view=" + anchorView + ", message='" + message + '\'' + ", detail='" + detail + '\'' + ", hasOfflineUser='" + hasOfflineUser + '\'' + ", hasIdleUser='" + hasIdleUser + '\'' + ", backupUser='" + backupUser + '\'' + '}';
        }
    }

    /**
     * Called when the invite button is tapped, with the meet user passed with the alert.
     */
    public interface UserSelectListener {
        void onUserSelected(UserBase user);
    }
}
