package app.youtube;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rewrites applied to a message's text before it is sent: each key is a regular expression, its
 * value the replacement, applied in order (callers use String.replaceAll). When a rewrite changed
 * the text, callers send the original alongside.
 */
public final class TextReplacements {
    private static final Map<String, String> REPLACEMENTS = new LinkedHashMap<>();

    private TextReplacements() {
    }

    public static Map<String, String> getReplacements() {
        return Collections.unmodifiableMap(REPLACEMENTS);
    }
}
