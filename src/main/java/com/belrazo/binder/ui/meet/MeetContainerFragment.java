/*
 * Hosts a meeting screen. On creation it finishes the host activity if the app context is not
 * ready; otherwise it creates a MeetPresenter with null data. Once the view exists, it reuses or
 * adds a MeetControlFragment, registers itself as that fragment's control listener, and attaches
 * itself to the presenter.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.meet.participant.MeetControlFragment;
import com.belrazo.mepsdk.R;

import core.AppContext;
import app.util.FragmentUtils;

public class MeetContainerFragment extends AbsMeetFragment {
    private static final String TAG = MeetContainerFragment.class.getSimpleName();
    private MeetControlFragment controlFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppContext.isReady()) {
            if (!getHostActivity().isFinishing()) {
                getHostActivity().finish();
            }
            // Returning early skips creating the presenter here, which is why onViewCreated checks
            // presenter for null.
            return;
        }
        presenter = new MeetPresenter();
        ((MeetPresenter) presenter).setData(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getRetainedChildFragmentManager();
        // Display the controller view fragment
        controlFragment =
                (MeetControlFragment) FragmentUtils.findFragmentById(fm, R.id.meet_control_container);
        // Looking the fragment up first keeps a recreated view from adding a second control
        // fragment to the container.
        if (controlFragment == null) {
            controlFragment = new MeetControlFragment();
            FragmentUtils.addFragmentToContainerWithArgs(
                    fm, controlFragment, null, R.id.meet_control_container);
        }

        controlFragment.setControlListener(this);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    protected void closeMeetScreen() {
        // Closing the meet screen finishes the host activity.
        super.finishActivity();
    }

    @Override
    protected void finishMeet() {
        super.finishMeet();
    }
}
