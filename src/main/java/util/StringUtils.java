package util;

import java.util.Arrays;
import java.util.Locale;

/**
 * Null-safe string checks and helpers.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(CharSequence s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /** Equal texts; two nulls are equal. */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.toString().equals(b.toString());
    }

    public static boolean isEqual(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean areEqual(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    /** True when text contains keyword, ignoring case. */
    public static boolean matches(String text, String keyword) {
        if (text == null || keyword == null) {
            return false;
        }
        return text.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()));
    }

    /** Text without leading and trailing whitespace; null stays null. */
    public static CharSequence trim(CharSequence s) {
        return s == null ? null : s.toString().trim();
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    public static String join(Object[] items, String separator) {
        return items == null ? "" : join(Arrays.asList(items), separator);
    }

    /** True when the file name has an extension: a dot followed by at least one character. */
    public static boolean hasExtension(String fileName) {
        if (fileName == null) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 && dot < fileName.length() - 1;
    }
}
