package com.belrazo.binder.ui.util;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Opens a fragment in a host activity for a result (see DimenUtil.startFragmentForResult).
 */
public class NavigationUtil {

    public static void startFragmentForResult(Context context, Fragment caller, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args) {
        DimenUtil.startFragmentForResult(context, caller, requestCode, activityClass, fragmentClass, args);
    }
}
