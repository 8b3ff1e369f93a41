/*
 * Holds at most one render view group from the video layer, falls back to an avatar name view when
 * none is attached, and carries a centered loading spinner. setRenderView and removeRenderView
 * swap the group in and out, toggle the avatar, and report each change to the registered
 * SurfaceContainerListener. onLayout gives the group, or the avatar when there is no group, the
 * full area, and sizes the spinner from the height.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import meeting.Participant;

/**
 * This class can display a video view or a avator image view
 */
public class MXVideoSurfaceContainerView extends ConstraintLayout {
    private static final String TAG = MXVideoSurfaceContainerView.class.getSimpleName();

    private MXAvatarImageView avatarView;
    private ProgressBar loadingIndicator;
    private RenderViewGroup renderViewGroup;

    private SurfaceContainerListener listener;

    private boolean horizontalFlip;

    public MXVideoSurfaceContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.partial_video_surface_container, this);

        avatarView = (MXAvatarImageView) super.findViewById(R.id.avatar_view);
        avatarView.setVisibility(View.GONE);

        loadingIndicator = (ProgressBar) super.findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(GONE);
    }

    /**
     * Any previous group is removed first, so only one is ever attached. The listener is called
     * after the new view is added and the avatar hidden.
     */
    public void setRenderView(RenderViewGroup view) {
        if (renderViewGroup != null) {
            removeView(renderViewGroup);
        }

        addView(view);
        renderViewGroup = view;
        // Inside a ConstraintLayout subclass this resolves to ConstraintLayout.LayoutParams,
        // filling the container.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        renderViewGroup.setLayoutParams(params);

        avatarView.setVisibility(View.GONE);

        if (listener != null) {
            listener.onRenderViewAttached(view);
        }
    }

    public void layoutRenderView() {
        if (renderViewGroup != null) {
            renderViewGroup.layout(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * With nothing attached it returns early and the listener is not called.
     */
    public void removeRenderView() {
        if (renderViewGroup == null)
            return;

        removeView(renderViewGroup);
        renderViewGroup = null;

        avatarView.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.onRenderViewDetached();
        }
    }

    /**
     * The avatar text is always refreshed. The condition groups as !show || !myself || (!videoOn
     * && !joining), so the avatar is left as it was only when showing the indicator for the local
     * participant whose video is on or joining. This method only ever makes the avatar visible,
     * never hides it.
     */
    public void setActiveRoster(Participant roster, boolean showIndicatorView) {
        avatarView.setRoster(roster);

        if (!showIndicatorView || !roster.getMyself() || !LiveMeetManager.getInstance().isVideoOn() &&
                !LiveMeetManager.getInstance().isVideoJoining()) {
            avatarView.setVisibility(VISIBLE);
        }
    }

    public void setProgressBarVisible(boolean bShow) {
        Log.d(TAG, "showProgressingBar bShow=" + bShow);
        loadingIndicator.setVisibility(bShow ? VISIBLE : GONE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int myWidth = r - l;
        int myHeight = b - t;
        Log.d(TAG, "onLayout myWidth=" + myWidth);

        if (renderViewGroup != null) {

            renderViewGroup.layout(0, 0, myWidth, myHeight);
        } else {
            avatarView.layout(0, 0, myWidth, myHeight);
        }

        // The spinner is a square a quarter of the height, capped at 120 px. A 400 px height gives
        // 100 px, while 800 px gives 200, which is capped to 120; the square is then centered.
        int progressSize = myHeight / 4;
        if (progressSize > 120) {
            progressSize = 120;
        }

        int x = (myWidth - progressSize) / 2;
        int y = (myHeight - progressSize) / 2;

        loadingIndicator.layout(x, y, x + progressSize, y + progressSize);
    }


    public void setHorizontalFlip(boolean flip) {
        Log.d(TAG, "Flip={}", flip);
        horizontalFlip = flip;
    }

    /**
     * Sets both z-order flags to the same value on each direct SurfaceView child of the render
     * group, and does nothing when no group is attached.
     */
    public void setZOrderOnTop(boolean bTop) {
        Log.d(TAG, "bTop=" + bTop + " childs=" + this.getChildCount());

        if (renderViewGroup == null)
            return;

        if (renderViewGroup.getChildCount() > 0) {
            for (int i = 0; i < renderViewGroup.getChildCount(); ++i) {
                View child = renderViewGroup.getChildAt(i);
                if (child instanceof SurfaceView) {
                    SurfaceView surfaceView = (SurfaceView) child;

                    surfaceView.setZOrderOnTop(bTop);
                    surfaceView.setZOrderMediaOverlay(bTop);
                }
            }
        }
    }

    public RenderViewGroup getRenderView() {
        return renderViewGroup;
    }

    public void setOnSurfaceContainerViewListener(SurfaceContainerListener listener) {
        this.listener = listener;
    }

    public interface SurfaceContainerListener {
        void onRenderViewAttached(ViewGroup renderView);

        void onRenderViewDetached();
    }

}
