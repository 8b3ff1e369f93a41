package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.Intent;

public class IntentUtils {

    public static boolean canHandleIntent(Context context, Intent intent) {
        return DimenUtil.canHandleIntent(context, intent);
    }
}
