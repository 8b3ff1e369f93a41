package resource;

import core.AppContext;

/**
 * Resource string lookups outside a Context.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static String getString(int resId, Object... formatArgs) {
        return AppContext.getString(resId, formatArgs);
    }
}
