package com.belrazo.binder.ui.util;

import android.content.Context;
import android.os.Bundle;

/**
 * Opens a fragment in a host activity (see DimenUtil.startFragment).
 */
public class ActivityUtil {

    public static void startFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        DimenUtil.startFragment(context, activityClass, fragmentClass, args, tag);
    }
}
