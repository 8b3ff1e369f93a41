package com.belrazo.binder.ui.base;

import android.content.Context;

/**
 * Keeps the application context that activity contexts are built on, for code that needs a
 * context outside an activity.
 */
public class ContextInitializer {

    private static Context sContext;

    public static void initialize(Context base) {
        if (sContext == null && base != null) {
            Context app = base.getApplicationContext();
            sContext = app != null ? app : base;
        }
    }

    public static Context getContext() {
        return sContext;
    }
}
