/*
 * Static permission and text helpers for binders and binder messages. It extends BinderUtil2 and
 * leaves channel detection and the other-member lookup to it. The manage-permission and
 * server-time checks read the binder info of the SessionManager2 singleton, so results follow the
 * session state at the time of the call.
 */
package app.util;

import app.binder.model.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.util.Log;

import app.callback.SessionManager2;

public class BinderUtil extends BinderUtil2 {
    /**
     * Pinning is not allowed for channels, ACD and standard binders.
     */
    public static boolean canPin(Binder2 entity) {
        if (entity == null) {
            Log.w("BinderCommentUtil", "canPin: invalid binder object!");
            return false;
        }

        if (BinderUtil2.isChannelEntity(entity)) {
            return false;
        }

        if (entity.isAcd()) {
            return false;
        }

        if (entity.isStandardType()) {
            return false;
        }

        // Checks run in order, so the channel, ACD and standard-type refusals win even when the
        // pin editor type is 0. Type 0 lets anyone pin; any other value needs manage permission.
        if (entity.getPinEditorType() == 0) {
            return true;
        }

        if (!SessionManager2.getInstance().getBinderInfo().hasManagePermission()) {
            return false;
        }

        return true;
    }

    /**
     * Don't allow manage if no preview URL
     */
    public static boolean canManage(BinderMessage item) {
        if (item == null || UrlUtils.isBlank(item.getUrlPreview())) {
            return false;
        }

        // The message author can always manage their own item. Everyone else needs manage
        // permission in the current binder.
        if (item.getActor().isMyself()) {
            return true;
        }

        if (!SessionManager2.getInstance().getBinderInfo().hasManagePermission()) {
            return false;
        }

        return true;
    }

    public static String getTitle(BinderMessage item) {
        String title;
        // Rich text is preferred over plain text. The result is never null: when both are empty,
        // an empty string comes back.
        if (!TextUtils.isEmpty(item.getRichText())) {
            title = item.getRichText();
        } else {
            title = item.getText();
        }

        return TextUtils.isEmpty(title) ? "" : title;
    }

    public static String getDescription(BinderMessage item) {
        String description = item.getText();

        return TextUtils.isEmpty(description) ? "" : description;
    }

    public static boolean isShared(BinderMessage item) {
        return item != null && item.hasMedia();
    }

    public static boolean isCreatedWithin(BinderMessage entity, long period) {
        if (entity == null) {
            return false;
        }

        boolean result = false;
        long now = SessionManager2.getInstance().getBinderInfo().getServerTime();
        // A period of -1 turns off the time limit. The absolute difference means creation times
        // ahead of server time count too. For example, now=1000, created=400 and period=500 gives
        // 600 > 500, which is false.
        if (period == -1 || Math.abs(now - entity.getCreatedTime()) <= period) {
            result = true;
        }
        return result;
    }

    /**
     * Shared content (a message with media) may not be copied or edited; same check as isShared.
     */
    public static boolean isRestricted(BinderMessage item) {
        return isShared(item);
    }

    public static BoardUser getOtherMember(UserBinder binder) {
        return BinderUtil2.getOtherMember(binder);
    }
}
