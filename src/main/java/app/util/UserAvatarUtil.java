/*
 * Resolves user avatars in three forms: async loads that report to a listener, avatar name text,
 * and Uris. Each path checks the user in the same order: guest-like users get nothing, users with
 * a picture get the picture at the requested size, and otherwise lowercase initials from
 * UserNameUtil are used. Initials URLs and group-member URLs are built from the configured
 * provider base URL.
 */
package app.util;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.AppContext;
import app.binder.model.GroupMember;
import util.StringUtils;

import com.belrazo.binder.model.entity.EntityBase.PropertyListener;
import com.belrazo.binder.model.entity.UserBase;

import java.util.Locale;

/**
 * Avatar Util
 */
public final class UserAvatarUtil {

    /**
     * Size selectors for the picture variants; any other value is treated as primary.
     */
    private static final int AVATAR_PRIMARY = 1;

    private static final int AVATAR_SECONDARY = 2;
    private static final int AVATAR_TERTIARY = 4;

    /**
     * The listener may be null, in which case error outcomes are silently dropped.
     */
    private static void applyAvatarLoad(@NonNull UserBase user, @Nullable PropertyListener listener,
            int avatarSize) {
        if (user.isGuestLike()) {
            if (listener != null) {
                // Guest-like users are reported as an error with code -1 and an empty first
                // argument rather than loaded.
                listener.onError("", -1, "deleted user has no avatar");
            }
        } else if (hasCustomAvatar(user)) {
            // Maps the size selector to the matching picture variant; primary, secondary and
            // tertiary call the 1x, 2x and 4x loaders.
            switch (avatarSize) {
                case AVATAR_PRIMARY:
                    user.loadPicture(listener);
                    break;
                case AVATAR_SECONDARY:
                    user.loadPicture2x(listener);
                    break;
                case AVATAR_TERTIARY:
                    user.loadPicture4x(listener);
                    break;
                default:
                    user.loadPicture(listener);
                    break;
            }
        } else if (hasInitials(user)) {
            // Used only when the user has no picture; the initials are lowercased, for example
            // "JD" becomes "jd".
            user.requestDefaultAvatar(getInitialsLower(user), listener);
        } else {
            // Neither a picture nor usable initials, so the caller gets an error instead of a
            // load.
            if (listener != null) {
                listener.onError("", -1, "user has no avatar");
            }
        }

    }

    /**
     * Returns null for non-org members, so callers must handle a missing Uri.
     */
    @Nullable
    public static Uri getGroupMemberAvatarUri(@NonNull GroupMember member, @NonNull String token) {
        Uri uri = null;
        if (member.isOrgMember()) {
            // Builds base/group/orgId/member/sequence/userId?t=token; Locale.ROOT keeps the
            // numbers in ASCII digits.
            String uriString = String.format(Locale.ROOT, "%s/group/%s/member/%d/%d?t=%s", AppContext.getInstance()
                    .getConfig()
                    .getProvider().getBaseUrl(), member.getOrgId(), member.getSequence(), member.getUserId(), token);
            uri = Uri.parse(uriString);
        }
        return uri;
    }

    /**
     * Produces the picture name for the size, the initials-based name, or an empty string,
     * following the same order as applyAvatarLoad.
     */
    private static String getAvatarNameByType(@NonNull UserBase user, int avatarType) {
        String name = "";
        // Guest-like users resolve to an empty string, which getAvatarUri turns into a lookup of
        // initials.
        if (user.isGuestLike()) {
            name = "";
        } else if (hasCustomAvatar(user)) {
            switch (avatarType) {
                case AVATAR_PRIMARY:
                    name = user.getPicture();
                    break;
                case AVATAR_SECONDARY:
                    name = user.getPicture2x();
                    break;
                case AVATAR_TERTIARY:
                    name = user.getPicture4x();
                    break;
                default:
                    name = user.getPicture();
                    break;
            }
        } else {
            // Users without a picture fall through to initials, which may also be empty.
            name = getInitialsText(user);
        }
        return name;
    }

    private static String getInitialsText(@NonNull UserBase user) {
        String initials = getInitialsLower(user);
        if (StringUtils.isEmpty(initials)) {
            return "";
        }
        // Only called with non-empty lowercase initials.
        return user.fetchDefaultAvatar(initials);
    }

    /**
     * Returns null when the user has no initials, for example when the first letter is not A to Z.
     */
    @Nullable
    public static Uri getInitialsUri(@NonNull UserBase user) {
        String initials = getInitialsLower(user);
        if (StringUtils.isEmpty(initials)) {
            return null;
        }

        // For initials "jd" this gives the base URL followed by /web/assets/initials/jd.png.
        String strUrl =
                AppContext.getInstance().getConfig().getProvider().getBaseUrl() + "/web/assets/initials/" + initials
                        + ".png";
        return Uri.parse(strUrl);
    }

    public static void loadAvatar(@NonNull UserBase user, @Nullable PropertyListener listener) {
        applyAvatarLoad(user, listener, AVATAR_PRIMARY);
    }

    public static void loadAvatarSecondary(@NonNull UserBase user, @Nullable PropertyListener listener) {
        applyAvatarLoad(user, listener, AVATAR_SECONDARY);
    }

    public static void loadAvatarTertiary(@NonNull UserBase user, @Nullable PropertyListener listener) {
        applyAvatarLoad(user, listener, AVATAR_TERTIARY);
    }

    public static String getPrimaryAvatarText(@NonNull UserBase user) {
        return getAvatarNameByType(user, AVATAR_PRIMARY);
    }

    public static String getSecondaryAvatarText(@NonNull UserBase user) {
        return getAvatarNameByType(user, AVATAR_SECONDARY);
    }

    public static String getTertiaryAvatarText(@NonNull UserBase user) {
        return getAvatarNameByType(user, AVATAR_TERTIARY);
    }

    /**
     * Lowercased with Locale.ROOT so the URL and name text do not change with the device language.
     */
    private static String getInitialsLower(@NonNull UserBase user) {
        return UserNameUtil.getInitials(user).toLowerCase(Locale.ROOT);
    }

    private static boolean hasInitials(@NonNull UserBase user) {
        return !StringUtils.isEmpty(getInitialsLower(user));
    }

    /**
     * Whether the user has a picture decides between picture and initials everywhere in this
     * class.
     */
    private static boolean hasCustomAvatar(UserBase user) {
        return user.hasPicture();
    }

    public static String getAvatarPath(@NonNull UserBase user) {
        return getPrimaryAvatarText(user);
    }

    /**
     * May return null when there is neither a primary picture name nor initials.
     */
    public static Uri getAvatarUri(@NonNull UserBase user) {
        String path = getPrimaryAvatarText(user);
        // An empty name falls back to the initials URL; otherwise the name itself is parsed as the
        // Uri.
        return android.text.TextUtils.isEmpty(path) ? getInitialsUri(user) : Uri.parse(path);
    }

    public static String getGroupAvatarText(@NonNull UserBase user) {
        return getPrimaryAvatarText(user);
    }
}
