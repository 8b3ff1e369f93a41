/*
 * Helpers around the signed-in profile and contacts: visibility and admin checks, fallback chains
 * that pick a label for a contact, and local broadcasts that drive the session-timeout UI. The
 * profile comes from ProfileInteractorImpl and the org settings from SessionManager, both read on
 * every call, and no state is kept here.
 */
package app.deeplink;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.board.SessionManager;
import app.callback.ProfileInteractorImpl;
import core.AppContext;
import app.util.BinderUtil2;
import app.util.PhoneFormatter;

public final class SessionUtils {

    /**
     * Visible when any one of three holds: the current profile is internal, the contact is an org
     * member, or the org config makes contact info visible.
     */
    public static boolean canSeeEntity(UserBase o) {
        return ProfileInteractorImpl.getInstance().getBinderInfo().isInternalUser() || o.isOrgMember() ||
                SessionManager.getInstance().getSessionInfo().getOrgConfig().isContactInfoVisible();
    }

    public static boolean isAdminUser() {
        return ProfileInteractorImpl.getInstance().getBinderInfo().isInternalUser();
    }

    /**
     * Requires an internal profile and a binder that is a conversation, a live chat, or video-chat
     * enabled according to BinderUtil2.
     */
    public static boolean canManageBinderAsAdmin(@NonNull UserBinder binder) {
        return ProfileInteractorImpl.getInstance().getBinderInfo().isInternalUser() &&
                (binder.isConversation() || binder.isLiveChat() || BinderUtil2.isVideoChatEnabledBinder(binder));
    }

    /**
     * Pending means the contact is not registered yet, is an org member, and is viewed by an
     * internal profile; null gives false.
     */
    public static boolean isPendingMember(@Nullable UserBase contact) {
        if (contact == null) {
            return false;
        }
        UserBase binderInfo = ProfileInteractorImpl.getInstance().getBinderInfo();
        return !contact.isRegistered() && binderInfo.isInternalUser() && contact.isOrgMember();
    }

    /**
     * The optional intent travels as the next_task_intent extra. LocalBroadcastManager delivers
     * the broadcast only to receivers registered in this process.
     */
    public static void sendSessionTimeoutCheck(Intent notificationIntent) {
        Log.d("MEPUIUtil", "forceCheckingSessionTimeout: notificationIntent={}", notificationIntent);
        Intent intent = new Intent();
        intent.setAction("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
        if (notificationIntent != null) {
            intent.putExtra("next_task_intent", notificationIntent);
        }
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }

    /**
     * Returns the email when set, otherwise the unique id, which may itself be empty or null.
     */
    public static String getContactIdentifier(UserBase contactInfo) {
        String text = contactInfo.getEmail();
        if (TextUtils.isEmpty(text)) {
            text = contactInfo.getUniqueId();
        }
        return text;
    }

    /**
     * Returns the phone number, or the work phone when that is empty; no name field is read.
     */
    public static String getDisplayName(UserBase contact) {
        String name = contact.getPhoneNumber();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return contact.getWorkPhoneNumber();
    }

    /**
     * Picks the first non-empty value from: the display id (only when isShowUserQrCode is set),
     * email, formatted phone, unique id, and formatted work phone. If all of these are empty, it
     * returns the nickname or "" right away. For example, with no QR flag, an empty email and a
     * set phone, onlyContactLabel returns the formatted phone.
     */
    public static String getContactLabel(@NonNull UserBase contact, boolean isShowUserQrCode, boolean onlyContactLabel) {
        String text;
        if (!isShowUserQrCode || TextUtils.isEmpty(text = contact.getDisplayId())) {
            if (TextUtils.isEmpty(text = contact.getEmail())) {
                if (TextUtils.isEmpty(text = PhoneFormatter.format(contact.getPhoneNumber()))) {
                    if (TextUtils.isEmpty(text = contact.getUniqueId())) {
                        String displayName = text = PhoneFormatter.format(contact.getWorkPhoneNumber());
                        if (TextUtils.isEmpty(displayName)) {
                            String nickName = contact.getNickName();
                            if (!TextUtils.isEmpty(nickName)) {
                                return nickName;
                            }
                            return "";
                        }
                    }
                }
            }
        }
        // Without onlyContactLabel the picked value is discarded: the nickname wins when set, and
        // otherwise the org's hidden-info text is returned.
        if (onlyContactLabel) {
            return text;
        }
        String nickName = contact.getNickName();
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        }
        return SessionManager.getInstance().getSessionInfo().getOrgConfig().getHiddenInfoText();
    }

    /**
     * A non-empty nickname is returned at once, before the visibility check. Otherwise the first
     * non-empty value of email, formatted phone, unique id, formatted work phone, and (for admins
     * only) display id is used, with "-" when none is set.
     */
    public static String getDisplayLabel(@NonNull UserBase contact) {
        String text;
        if (!TextUtils.isEmpty(text = contact.getNickName())) {
            return text;
        }
        text = contact.getEmail();
        if (TextUtils.isEmpty(text)) {
            text = PhoneFormatter.format(contact.getPhoneNumber());
            if (TextUtils.isEmpty(text)) {
                text = contact.getUniqueId();
                if (TextUtils.isEmpty(text)) {
                    text = PhoneFormatter.format(contact.getWorkPhoneNumber());
                    if (TextUtils.isEmpty(text)) {
                        if (!isAdminUser() ||
                                TextUtils.isEmpty(text = contact.getDisplayId())) {
                            return "-";
                        }
                    }
                }
            }
        }
        // A value found through the fallback chain is shown only to viewers allowed by
        // canSeeEntity; anyone else gets the org's hidden-info text.
        if (canSeeEntity(contact)) {
            return text;
        }
        return SessionManager.getInstance().getSessionInfo().getOrgConfig().getHiddenInfoText();
    }

    public static void hideSessionTimeout() {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.action.HIDE_SESSION_TIMEOUT");
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }

    /**
     * Internal contacts need the internal identity-provider id and all others the client one; only
     * whether the id is present is checked.
     */
    public static boolean hasSsoOption(@NonNull UserBase contact) {
        SsoOption ssoOption = SessionManager.getInstance().getSessionInfo().getSsoOption();
        if (contact.isInternalUser()) {
            return !TextUtils.isEmpty(ssoOption.internalIdpId);
        }
        return !TextUtils.isEmpty(ssoOption.clientIdpId);
    }

    public static String getSubtitle(@NonNull UserBase contact) {
        return getDisplayLabel(contact);
    }

    public static boolean isExternalUser(@Nullable UserBase contact) {
        return contact != null && contact.isExternal();
    }

    public static String getEmail(@Nullable UserBase contact) {
        return contact == null ? null : contact.getEmail();
    }

    /**
     * A profile signed in through single sign-on is managed by the identity provider.
     */
    public static boolean isProfileManaged(@NonNull UserBase contact) {
        return hasSsoOption(contact);
    }
}
