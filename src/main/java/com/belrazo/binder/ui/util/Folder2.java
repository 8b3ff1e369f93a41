package com.belrazo.binder.ui.util;

import android.content.Context;
import android.os.Bundle;

/**
 * Opens a fragment in a stack activity (see DimenUtil.startStackActivity).
 */
public class Folder2 {

    public static void startStackActivity(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        DimenUtil.startStackActivity(context, activityClass, fragmentClass, args, tag);
    }
}
