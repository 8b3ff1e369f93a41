/*
 * Wraps an activity's base context so that getResources returns a ResourcesCopy built once from
 * the base resources, and hands the wrapper to ContextWrappers.wrapContext, returning its result.
 * Configuration contexts derived from it are wrapped again with the same activity.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import c9.ContextWrappers;

public class ActivityContextWrapper extends ContextWrapper {
    private AppCompatActivity activity;

    public ActivityContextWrapper(Context base, AppCompatActivity activity) {
        super(base);
        ContextInitializer.initialize(base);
        this.activity = activity;
    }

    private Resources resources;

    // lazily wraps the base resources in a ResourcesCopy
    @Override
    public Resources getResources() {
        if (resources == null) {
            resources = new ResourcesCopy(super.getResources());
        }
        return resources;
    }

    public static ContextWrapper wrap(Context context, AppCompatActivity activity) {
        return ContextWrappers.wrapContext(new ActivityContextWrapper(context, activity));
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        // Without wrapping again, a context made with an override configuration would return the
        // base's own resources instead of a ResourcesCopy.
        return wrap(super.createConfigurationContext(overrideConfiguration), activity);
    }
}
