/*
 * Fragment that only inflates a fixed layout showing the screen-share pause message and adds no
 * behaviour of its own.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;

/**
 * @ingroup ScreenSharePauseFragment
 *
 * This fragment can let user to see pause message.
 */
public class ScreenSharePauseFragment extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment machinery adds the returned
        // view, which is also kept in the inherited mRootView.
        mRootView = inflater.inflate(R.layout.fragment_screen_share_pause, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
    }
}
