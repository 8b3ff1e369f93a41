package com.belrazo.binder.ui.meet.ring;

import android.view.View;

import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetError;

class JoinCallback implements Callback<Void> {
    final MeetRingActivity activity;
    final View view;

    @Override
    public void onCompleted(Void object)
    {
        ProgressHudManager.dismissProgress();
        activity.onJoinClicked(view);
    }

    @Override
    public void onFailed(MeetError error)
    {
        ProgressHudManager.dismissProgress();
        activity.onJoinClicked(view);
    }


    JoinCallback(MeetRingActivity activity, View view) {
        super();
        this.activity = activity;
        this.view = view;
    }
}
