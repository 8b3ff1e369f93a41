package com.belrazo.binder.ui.pageview.sign;

import android.os.Bundle;

import tg.b_2;

public class SignatureInitialsFragment$$Icepick<T extends SignatureInitialsFragment> extends b_2.b_3<T> {
    private static final b_2.a KEYS = new b_2.a("com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        if(state == null) {
            return;
        }

        // A null state returns before super.restore, so mLastFontId keeps its field value of 0.
        target.mLastFontId = KEYS.a(state, "mLastFontId");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);

        KEYS.e(state, "mLastFontId", target.mLastFontId);
    }
}
