/*
 * Saves ScheduleMeetFragment.mMeetInfo as a Serializable under the key "mMeetInfo", prefixed by
 * the helper's class-name string, restores it from the same key, and chains to the parent
 * injector.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Bundle;

import com.belrazo.binder.ui.vo.MeetInfo;

import icepick.Injector;

public class ScheduleMeetFragment$$Icepick<T extends ScheduleMeetFragment> extends Injector.Object<T> {
    private static final Injector.Helper HELPER = new Injector.Helper("com.belrazo.mepsdk.calendar.ScheduleMeetFragment$$Icepick.");

    @Override
    public void restore(T target, Bundle state) {
        // A null Bundle, as on first creation, leaves the field and any parent state untouched.
        if (state == null) {
            return;
        }
        target.mMeetInfo = (MeetInfo) HELPER.getSerializable(state, "mMeetInfo");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        HELPER.putSerializable(state, "mMeetInfo", target.mMeetInfo);
    }
}
