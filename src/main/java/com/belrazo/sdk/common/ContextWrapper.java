/*
 * Wraps the base context together with the activity in an ActivityContextWrapper, then passes it
 * through ContextWrappers.wrap and returns whatever that call produces.
 */
package com.belrazo.sdk.common;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import c9.ContextWrappers;

import com.belrazo.binder.ui.base.ActivityContextWrapper;

public class ContextWrapper {

    public static android.content.ContextWrapper wrap(Context base, AppCompatActivity activity) {
        return ContextWrappers.wrap(new ActivityContextWrapper(base, activity));
    }
}
