package app.util;

/**
 * File names without the characters file systems reject.
 */
public class SafeFileName {

    public static String sanitize(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_").trim();
    }
}
