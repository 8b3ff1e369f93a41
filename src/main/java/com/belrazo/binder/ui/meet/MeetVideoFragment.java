/*
 * Hosts the video frame for a live meet and attaches it as the owner view of the meet's main video
 * view, either on demand through attachOwnerView or automatically when the view is created after
 * setOwnerViewPending(true). Clicks on the frame are forwarded to the containing activity or
 * parent fragment.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;

import meeting.VideoWindowMode;

public class MeetVideoFragment extends BaseFragment implements MXVideoFrame.OnFrameClickListener {

    private MXVideoFrame videoFrame;

    private VideoFragmentListener listener;

    /**
     * When true at onViewCreated, the frame is attached and the window set to normal mode; it must
     * be set before the view is created to take effect.
     */
    private boolean ownerViewPending = false;

    @Override
    public void onFrameClick(MXVideoFrame frame) {
        if (listener != null)
            listener.onVideoFrameClicked();
    }

    /**
     * Does nothing until onViewCreated has found the frame, or while video is not joined or no
     * main view exists.
     */
    public void attachOwnerView() {
        if (LiveMeetManager.getInstance().isVideoJoined() && LiveMeetManager.getInstance().getVideoMainView() != null && this.videoFrame != null) {
            LiveMeetManager.getInstance().getVideoMainView().setOwnerView(this.videoFrame);
        }
    }

    /**
     * The activity is preferred over the parent fragment as listener; if neither implements
     * VideoFragmentListener, attaching fails with IllegalStateException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // implement activity callback listener
        if (activity instanceof VideoFragmentListener) {
            this.listener = (VideoFragmentListener) activity;

        } else if (this.getParentFragment() instanceof VideoFragmentListener) {
            this.listener = (VideoFragmentListener) this.getParentFragment();

        } else {
            throw new IllegalStateException("The container of video fragment must implement <OnVideoFragmentActionListener> interface!!");
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the owner view only when the frame holds child views, before the view hierarchy
        // is torn down.
        if (this.videoFrame.getChildCount() != 0 && LiveMeetManager.getInstance().getVideoMainView() != null) {
            LiveMeetManager.getInstance().getVideoMainView().setOwnerView(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a click after detach reaches no listener.
        this.listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.videoFrame = (MXVideoFrame) view.findViewById(R.id.fl_video_container);
        this.videoFrame.setOnEventListener(this);
        if (this.ownerViewPending && LiveMeetManager.getInstance().isVideoJoined() && LiveMeetManager.getInstance().getVideoMainView() != null) {
            LiveMeetManager.getInstance().getVideoMainView().setOwnerView(this.videoFrame);
            // show the normal window
            LiveMeetManager.getInstance().getVideoMainView().setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_mxvideo, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setOwnerViewPending(boolean ownerViewPending) {
        this.ownerViewPending = ownerViewPending;
    }


    public interface VideoFragmentListener {
        void onVideoFrameClicked();
    }
}
