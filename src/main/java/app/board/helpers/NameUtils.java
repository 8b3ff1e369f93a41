/*
 * Builds display names from name parts with fallbacks, and takes upper-cased initials from a
 * group's name or display name. When the last name starts with a character from a Unicode block
 * tested by isCjkChar, the parts are joined last name first with no space. Otherwise they are
 * joined as given name, a space, then last name, and trimmed.
 */
package app.board.helpers;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.binder.model.Group2;
import util.StringUtils;

public class NameUtils {
    /**
     * @param givenName The first name of the user.
     * @param lastName The last name of the user.
     * @param nickname The nickname of the user
     * @param otherDisplayName The display name used when given name and last name are both blank
     *
     * @return The final name which is used to display
     */
    public static String formatFullName(String givenName, String lastName, String nickname, String otherDisplayName) {
        // otherDisplayName is kept only when both the given and last names are blank; any
        // non-blank name part overrides it. Example: given "Ann" and last "" yield "Ann ", which
        // the trim turns into "Ann"; given "明" and last "王" yield "王明".
        String displayName = otherDisplayName;
        if (givenName == null) {
            givenName = "";
        }
        if (lastName == null) {
            lastName = "";
        }
        boolean lastNameStartsCJK = false;
        if (!StringUtils.isBlank(lastName)) {
            lastNameStartsCJK = NameUtils.isCjkChar(lastName.charAt(0));
        }
        if (StringUtils.isNotBlank(givenName) || StringUtils.isNotBlank(lastName)) {
            if (lastNameStartsCJK) {
                displayName = lastName + givenName;
            } else {
                displayName = givenName + " " + lastName;
            }
        }

        // A blank result falls back to the nickname and then to "", so this method never returns
        // null.
        if (StringUtils.isBlank(displayName)) {
            if (StringUtils.isNotBlank(nickname)) {
                displayName = nickname;
            } else {
                displayName = "";
            }
        } else {
            displayName = displayName.trim();
        }
        return displayName;
    }

    public static String buildDisplayName(String givenName, String lastName, String nickname, String otherDisplayName) {
        return formatFullName(givenName, lastName, nickname, otherDisplayName);
    }

    public static String removeExtension(String name) {
        return FileNameUtils.removeExtension(name);
    }

    /**
     * Here a non-empty displayName takes priority and is only trimmed. Emptiness is tested with
     * TextUtils.isEmpty, so a whitespace-only value counts as present. For example, a displayName
     * of "  " trims to "" without ever reaching the nickname or email fallbacks.
     */
    public static String formatDisplayName(String firstName, String lastName,
                                           String nickname, String email, String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            if (firstName == null) {
                firstName = "";
            }
            if (lastName == null) {
                lastName = "";
            }

            boolean lastNameStartsCJK = false;
            if (!TextUtils.isEmpty(lastName)) {
                lastNameStartsCJK = NameUtils.isCjkChar(lastName.charAt(0));
            }
            if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                if (lastNameStartsCJK) {
                    displayName = lastName + firstName;
                } else {
                    displayName = firstName + " " + lastName;
                }
            }
        }

        if (TextUtils.isEmpty(displayName)) {
            // The fallback order is nickname, then email, then "".
            if (!TextUtils.isEmpty(nickname)) {
                displayName = nickname;
            } else if (!TextUtils.isEmpty(email)) {
                displayName = email;
            } else {
                displayName = "";
            }
        } else {
            displayName = displayName.trim();
        }
        return displayName;
    }

    /**
     * Takes the first character of the trimmed display name, upper-cased; null, empty and
     * whitespace-only names give "".
     */
    public static String getNicknameInitial(@NonNull Group2 group) {
        String nickname = group.getDisplayName();
        if (!TextUtils.isEmpty(nickname)
                && nickname.trim().length() > 0) {
            return nickname.trim().substring(0, 1).toUpperCase();
        }
        return "";
    }

    /**
     * Same as getNicknameInitial, but reads the group's name.
     */
    public static String getNameInitial(@NonNull Group2 group) {
        String name = group.getName();
        if (!TextUtils.isEmpty(name)
                && name.trim().length() > 0) {
            return name.trim().substring(0, 1).toUpperCase();
        }
        return "";
    }

    /**
     * Besides ideographs, this returns true for characters in CJK symbols and punctuation,
     * halfwidth and fullwidth forms, and general punctuation. The kana and Hangul blocks are not
     * listed and give false.
     */
    public static boolean isCjkChar(final char c) {
        boolean isCJK = false;
        final Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            isCJK = true;
        }
        return isCJK;
    }
}
