/*
 * Resolves the names and initials shown for users, board members, roster participants and feed
 * actors. Most name methods share a pattern: null gives "", guest-like users give "Deleted User"
 * unless session settings say to show deleted users, and in Sr or Acd binders basic-type users
 * show only their first name. Otherwise they fall through a chain of name fields down to the
 * lowercase "member" string. The initials methods accept only certain first letters, and
 * UserAvatarUtil relies on getInitials returning "" when a letter is unusable.
 */
package app.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.AppContext;
import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;
import app.board.SessionManager;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.regex.Pattern;

/**
 * provide methods to access user name
 **/
public class UserNameUtil {
    private final static String TAG = "t1";

    /**
     * Matches a character in the basic CJK Unified Ideographs block.
     */
    private static Pattern CJK_PATTERN = Pattern.compile("[\u4E00-\u9FA5]+");

    /**
     * Only ASCII capitals count as usable initial letters.
     */
    private static Pattern UPPERCASE_PATTERN = Pattern.compile("[A-Z]");

    /**
     * Matches a single ASCII digit.
     */
    private static final Pattern DIGIT_PATTERN = Pattern.compile("[0-9]");

    /**
     * return user's full display name.
     *
     * @return display name, or an empty string if user is null.
     */
    public static String getFullDisplayName(UserBase user) {
        if (user == null) {
            return "";
        }
        // Checked before the team-name branch, so a deleted team user also shows as deleted.
        if (user.isGuestLike() && !shouldShowDeletedUsers()) {
            return AppContext.getString(R.string.Deleted_User);
        }
        // A board team user is named by its team, not by person fields.
        if (user instanceof BoardUser) {
            BoardUser boardUser = (BoardUser) user;
            if (boardUser.isTeamUser()) {
                return boardUser.getTeamName();
            }
        }
        // Fallback order: "first last" when both are present, then first alone, last, name, email,
        // and finally the lowercase Member string; for example, "Ann" with no last name gives
        // "Ann".
        String name = user.getFirstName();
        if (!UrlUtils.isBlank(name) && !UrlUtils.isBlank(user.getLastName())) {
            name = name + " " + user.getLastName();
        }
        // Reached when the first name is blank, so a last name alone is used.
        if (UrlUtils.isBlank(name)) {
            name = user.getLastName();
        }
        if (UrlUtils.isBlank(name)) {
            name = user.getName();
        }
        if (UrlUtils.isBlank(name)) {
            name = user.getEmail();
        }
        // Uses the default locale for the lowercase form, so output follows the device language.
        if (UrlUtils.isBlank(name)) {
            name = AppContext.getString(R.string.Member).toLowerCase();
        }
        return name;
    }

    /**
     * The first name is returned as is for basic-type users in Sr or Acd binders, even if blank.
     */
    public static String getDisplayNameForEvent(UserBase user,
                                                Binder2 binder2) {
        if (user == null) {
            return "";
        }
        // Other binder kinds and null binders fall through to the full display name.
        if ((binder2 != null) && (binder2.isSr() || binder2.isAcd())) {
            if (user.isBasicType()) {
                return user.getFirstName();
            }
        }
        return getFullDisplayName(user);
    }

    /**
     * name of user, or "member" if user name cannot be found.
     *
     * @return name of user, or "member" if user name cannot be found.
     */
    public static String getNameOrDefault(UserBase user) {
        if (user == null) {
            return "";
        }
        if (!shouldShowDeletedUsers() && user.isGuestLike()) {
            return AppContext.getString(R.string.Deleted_User);
        }
        // Fallback order differs from getFullDisplayName: the name field first, then first, last,
        // email, then "member".
        String name = user.getName();
        if (UrlUtils.isBlank(name)) {
            name = user.getFirstName();
        }
        if (UrlUtils.isBlank(name)) {
            name = user.getLastName();
        }
        if (UrlUtils.isBlank(name)) {
            name = user.getEmail();
        }
        // Blank strings of spaces pass this check, since isBlank earlier already moved past them;
        // only null or empty text gets the default.
        if (name == null || TextUtils.isEmpty(name)) {
            name = AppContext.getString(R.string.Member).toLowerCase();
        }
        return name;
    }


    /*
    * get the user name shown in the conversation(sr/acd binder)
    * */
    public static String getDisplayNameForConversation(UserBase user, Binder2 binder2) {
        // Same rule as getDisplayNameForEvent, but it falls back to getNameOrDefault instead of
        // the full name.
        if (user == null) {
            return "";
        }
        if (binder2 != null && (binder2.isAcd() || binder2.isSr())) {
            if (user.isBasicType()) {
                return user.getFirstName();
            }
        }
        return getNameOrDefault(user);
    }

    /**
     * Same rule for a UserBinder.
     */
    public static String getDisplayNameForBinder(UserBase user, UserBinder binder) {
        if (user == null) {
            return "";
        }
        if (binder != null && (binder.isAcd() || binder.isSr())) {
            if (user.isBasicType()) {
                return user.getFirstName();
            }
        }
        return getNameOrDefault(user);
    }

    /**
     * Returns "" and logs a warning when the feed or its actor is missing.
     */
    public static String getActorFullNameFromFeed(BinderFeed feed) {
        if (feed == null) {
            Log.w(TAG, "getActorFullNameFromFeed: no feed object!");
            return "";
        }
        // The binder that decides the Sr or Acd first-name rule comes from the feed's view token
        // actor.
        Binder2 binder = feed.getViewTokenActor();
        UserBase actor = feed.getActor2();
        if (actor != null) {
            if (binder != null && (binder.isAcd() || binder.isSr())) {
                if (actor.isBasicType()) {
                    return actor.getFirstName();
                }
            }
            return getNameOrDefault(actor);
        } else {
            Log.w(TAG, "getActorFullNameFromFeed: no feed actor! feed={}", feed);
        }
        return "";
    }

    /**
     * return user name or email.
     *
     * @return name or email of user.
     */
    public static String getNameOrEmail(UserBase user) {
        if (user == null) {
            return "";
        }

        // Board users are routed to the group name rules, which include the deleted-user and team
        // checks.
        if (user instanceof BoardUser) {
            return getGroupDisplayName((BoardUser) user);
        }

        // Non-board users: name, then email, then "", with no deleted-user check.
        String name = user.getName();
        if (UrlUtils.isBlank(name)) {
            name = user.getEmail();
        }
        if (UrlUtils.isBlank(name)) {
            name = "";
        }
        return name;
    }

    /**
     * Team and direct users are named by the team name, which is returned even if blank.
     */
    public static String getGroupDisplayName(BoardUser user) {
        if (user == null) {
            return "";
        }
        if (user.isGuestLike() && !shouldShowDeletedUsers()) {
            return AppContext.getString(R.string.Deleted_User);
        }
        String name;
        // Others use name, then email, then "".
        if (user.isTeamUser() || user.isDirectUser()) {
            name = user.getTeamName();
        } else {
            name = user.getName();
            if (UrlUtils.isBlank(name)) {
                name = user.getEmail();
            }
            if (UrlUtils.isBlank(name)) {
                name = "";
            }
        }
        return name;
    }

    /**
     * Same Sr or Acd first-name rule, falling back to getGroupDisplayName.
     */
    public static String getDisplayNameForGroup(BoardUser user, Binder2 binder) {
        if (user == null) {
            return "";
        }
        if (binder != null && (binder.isAcd() || binder.isSr())) {
            if (user.isBasicType()) {
                return user.getFirstName();
            }
        }
        return getGroupDisplayName(user);
    }

    /**
     * Uses only the first affected user of the feed; "" when there is none.
     */
    public static String getFeedTargetName(BinderFeed feed) {
        if (feed != null && feed.getFirstEffectedUser() != null) {
            BoardUser user = feed.getFirstEffectedUser();
            return UserNameUtil.getGroupName(user);
        }
        return "";
    }

    /**
     * Returns up to two uppercase letters, from first and last name, or "" if any letter used is
     * not A to Z; for example, "ann" and "lee" give "AL", and a first name starting with a digit
     * gives "".
     */
    public static String getInitials(@NonNull UserBase user) {
        StringBuilder initials = new StringBuilder();

        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        // The name field stands in for the first name only when both first and last are empty.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            firstName = user.getName();
        }


        if (!TextUtils.isEmpty(firstName)) {
            String initial = firstName.substring(0, 1).toUpperCase();
            // The letter is uppercased with the default locale before the A to Z test.
            if (UPPERCASE_PATTERN.matcher(initial).find()) {
                initials.append(initial);
            } else {
                // Returning "" instead of a partial result makes avatar code show no initials
                // rather than a single letter.
                return "";
            }
        }

        if (!TextUtils.isEmpty(lastName)) {
            String initial = lastName.substring(0, 1).toUpperCase();
            if (UPPERCASE_PATTERN.matcher(initial).find()) {
                initials.append(initial);
            } else {
                return "";
            }
        }

        return initials.toString();
    }

    /**
     * Fallback order: first, last, name, then "".
     */
    public static String getUserFirstNameOrName(RosterParticipant participant) {
        if (participant == null) {
            return "";
        }
        String name = participant.getFirstName();
        if (UrlUtils.isBlank(name)) {
            name = participant.getLastName();
        }
        if (UrlUtils.isBlank(name)) {
            name = participant.getName();
        }
        if (UrlUtils.isBlank(name)) {
            name = "";
        }
        return name;
    }

    /**
     * "#" stands for a null user. Otherwise first and last names are used when either is present,
     * then the name field, then the email, all through buildInitials.
     */
    public static String getInitialsForUser(UserBase user) {
        if (user == null) {
            return "#";
        }
        String firstLetter = null;
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        // When only one of first and last is present, buildInitials gets a blank for the other and
        // uses one letter.
        if (!UrlUtils.isBlank(firstName) || !UrlUtils.isBlank(lastName)) {

            return buildInitials(firstName, lastName);
        } else {
            // The whole name or email goes in as the first name, so only its first character is
            // used unless that character is CJK.
            firstLetter = user.getName();
            if (UrlUtils.isBlank(firstLetter)) {
                return buildInitials(user.getEmail(), null);
            } else {
                return buildInitials(firstLetter, null);
            }
        }
    }

    /**
     * Same as getInitialsForUser but without the name field step: first and last, then email.
     */
    public static String getInitialsForContact(RosterParticipant participant) {
        if (participant == null) {
            return "#";
        }
        String firstName = participant.getFirstName();
        String lastName = participant.getLastName();
        if (!UrlUtils.isBlank(firstName) || !UrlUtils.isBlank(lastName)) {
            return buildInitials(firstName, lastName);
        } else {
            return buildInitials(participant.getEmail(), null);
        }
    }

    /**
     * Unlike getInitials, every first character is kept, uppercased: A to Z, digits and other
     * symbols each add one character. For example, "ann" and "lee" give "AL", and "9lives" with no
     * last name gives "9".
     */
    public static String buildInitials(String firstName, String lastName) {
        StringBuilder first_letters = new StringBuilder();
        if (!UrlUtils.isBlank(firstName)) {
            // Blank names are skipped, so two blanks give "".
            String letter = firstName.substring(0, 1).toUpperCase();
            if (UPPERCASE_PATTERN.matcher(letter).find()) {
                first_letters.append(letter);
            } else if (CJK_PATTERN.matcher(letter).find()) {
                // a CJK first name is used whole when there is no last name
                if (UrlUtils.isBlank(lastName)) {
                    first_letters.append(firstName);
                }
            } else if (DIGIT_PATTERN.matcher(letter).find()) {
                // The digit and other branches both append the uppercased character as is.
                first_letters.append(letter);
            } else {
                first_letters.append(letter);
            }
        }

        // The last name is handled the same way, except for the CJK case.
        if (!UrlUtils.isBlank(lastName)) {
            String letter = lastName.substring(0, 1).toUpperCase();
            if (UPPERCASE_PATTERN.matcher(letter).find()) {
                first_letters.append(letter);
            } else if (CJK_PATTERN.matcher(letter).find()) {
                // a CJK last name replaces everything collected so far
                first_letters = new StringBuilder();
                // A CJK last name becomes the whole result; a CJK first name with a non-blank last
                // name contributes nothing.
                first_letters.append(lastName);
            } else if (DIGIT_PATTERN.matcher(letter).find()) {
                first_letters.append(letter);
            } else {
                first_letters.append(letter);
            }
        }

        return first_letters.toString();
    }

    /**
     * Team users get the team name; everyone else uses getNameOrDefault, including the
     * deleted-user check.
     */
    public static String getGroupName(@Nullable BoardUser user) {
        if (user == null) {
            return "";
        }
        if (user.isTeamUser()) {
            return user.getTeamName();
        } else {
            return getNameOrDefault(user);
        }
    }

    /**
     * Same Sr or Acd first-name rule, falling back to getGroupName.
     */
    public static String getGroupNameForEvent(BoardUser user, Binder2 binder2) {
        if (user == null) {
            return "";
        }
        if (binder2 != null && (binder2.isAcd() || binder2.isSr())) {
            if (user.isBasicType()) {
                return user.getFirstName();
            }
        }
        return getGroupName(user);

    }

    public static String getFirstNameOf(UserBase user) {
        return user.getFirstName();
    }

    /**
     * Read on each call from the current session settings, so changes take effect on the next name
     * lookup.
     */
    private static boolean shouldShowDeletedUsers() {
        return SessionManager.getInstance().getSessionInfo().getSettings().isShowDeletedUsers();
    }

    // The helpers above under the names callers use.

    public static String getDisplayName(UserBase user) {
        return getFullDisplayName(user);
    }

    public static String getFullName(UserBase user) {
        return getFullDisplayName(user);
    }

    public static String getUserName(UserBase user) {
        return getNameOrDefault(user);
    }

    public static String getName(UserBase user) {
        return getNameOrDefault(user);
    }

    public static String getActorName(BinderFeed feed) {
        return getActorFullNameFromFeed(feed);
    }

    public static String getTaskAssigneeName(BinderFeed feed) {
        return getFeedTargetName(feed);
    }

    public static String getGroupInitials(@NonNull BoardUser user) {
        return getInitials(user);
    }

    /**
     * Overloads the UserBinder version; which one runs depends on the declared type of the binder
     * argument.
     */
    public static String getDisplayNameForBinder(UserBase user, Binder2 binder2) {
        return getDisplayNameForConversation(user, binder2);
    }
}
