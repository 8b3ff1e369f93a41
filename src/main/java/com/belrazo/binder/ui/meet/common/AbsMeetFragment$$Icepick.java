package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;

import tg.b_2;

public class AbsMeetFragment$$Icepick<T extends AbsMeetFragment> extends b_2.b_3<T> {
    private static final b_2.a H = new b_2.a("com.belrazo.binder.ui.meet.common.AbsMeetFragment$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        // A null state leaves every field unchanged.
        if (state == null) {
            return;
        }
        // These keys must match those written in save.
        target.mPanelId = H.a(state, "mPanelId");
        target.mMeetLink = H.d(state, "mMeetLink");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.e(state, "mPanelId", target.mPanelId);
        H.h(state, "mMeetLink", target.mMeetLink);
    }
}
