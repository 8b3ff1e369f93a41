package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import meeting.VideoWindowMode;

/**
 * The one video area of the live meet (LiveMeetManager.getVideoMainView()). It moves into the
 * frame of the screen that shows the video now (the video page, the sharing page's corner), and
 * lays its videos out for that window mode.
 */
public class VideoMainView extends FrameLayout {

    private VideoWindowMode windowMode = VideoWindowMode.kAVVideoWindowModeNormal;

    public VideoMainView(Context context) {
        super(context);
    }

    /** Moves this view into the owner frame (null: takes it out of its frame). */
    public void setOwnerView(ViewGroup owner) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == owner) {
            return;
        }
        if (parent != null) {
            parent.removeView(this);
        }
        if (owner != null) {
            owner.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setVideoWindowMode(VideoWindowMode mode) {
        if (mode != null && mode != windowMode) {
            windowMode = mode;
            requestLayout();
        }
    }

    public VideoWindowMode getVideoWindowMode() {
        return windowMode;
    }
}
