/*
 * Keeps mLastFontId of a SignatureInitialsFragment across state saves. save runs the parent
 * injector first and then writes the int under a class-prefixed key. restore returns on a null
 * bundle; otherwise it reads the int back before delegating to the parent.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.os.Bundle;

import icepick.Injector;

public class SignatureInitialsFragment$$Icepick<T extends SignatureInitialsFragment> extends Injector.Object<T> {
    private static final Injector.Helper KEYS = new Injector.Helper("com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        if(state == null) {
            return;
        }

        target.mLastFontId = KEYS.getInt(state, "mLastFontId");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);

        KEYS.putInt(state, "mLastFontId", target.mLastFontId);
    }
}
