package app.util;

/**
 * Input checks for sign-in forms.
 */
public class ValidationUtils {

    public static boolean isEmail(String text) {
        return text != null && UrlUtils.isEmail(text.trim());
    }
}
