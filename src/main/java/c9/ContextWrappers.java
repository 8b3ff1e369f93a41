package c9;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the organisation's replacement terms (per scene, key to text, for example the words used
 * for internal and client users) and wraps activity contexts.
 */
public class ContextWrappers {
    private static final Map<String, Map<String, String>> terms = new HashMap<>();

    public static synchronized void setTerm(String scene, String key, String value) {
        Map<String, String> sceneTerms = terms.get(scene);
        if (sceneTerms == null) {
            sceneTerms = new HashMap<>();
            terms.put(scene, sceneTerms);
        }
        sceneTerms.put(key, value);
    }

    /**
     * The replacement for key in scene, or null when none is set.
     */
    public static synchronized String getTerm(String scene, String key) {
        Map<String, String> sceneTerms = terms.get(scene);
        return sceneTerms == null ? null : sceneTerms.get(key);
    }

    public static synchronized void resetTerms() {
        terms.clear();
    }

    public static ContextWrapper wrap(Context base) {
        return base instanceof ContextWrapper ? (ContextWrapper) base : new ContextWrapper(base);
    }

    public static ContextWrapper wrapContext(Context base) {
        return wrap(base);
    }
}
