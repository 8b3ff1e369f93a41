/*
 * Shows one participant's video or avatar inside a frame that is aspect-fit and centered in this
 * layout, with a name label and pin/lock controls overlaid. setActiveRoster swaps the participant:
 * it calls setMuted(false) on the old one and setMuted(true) on the new one, and passes the new
 * one down to the surface container. When the reported source size changes, the view stores it,
 * recolors the name label and forces a relayout. locked and pinned are separate flags with their
 * own show/hide rules, and taps on the lock text go back to the caller through
 * SwitchBackToActiveSpeakerListener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import meeting.Participant;

/**
 * This class can display active speaker view in video.
 */
public class MXVideoActiveView extends ConstraintLayout implements MXVideoSurfaceContainerView.SurfaceContainerListener {
    private static final String TAG = MXVideoActiveView.class.getSimpleName();

    private MXVideoFrameView frameView;
    private Participant activeRoster;
    private boolean locked = false;
    private boolean pinned = false;
    /**
     * Last reported source video size; it stays zero until the first report, and while it is zero
     * onLayout fills the whole view.
     */
    private int videoWidth;
    private int videoHeight;
    private TextView lockText;
    private ImageButton lockButton;
    private MXRosterNameView rosterNameView;
    /**
     * In 1-on-1 mode the lock text stays hidden even while locked is true.
     */
    private boolean oneOnOne;
    private SwitchBackToActiveSpeakerListener switchBackListener = null;


    public MXVideoActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Lock takes precedence. A locked view unlocks and asks the listener to switch back.
     * Otherwise, a pinned view asks the listener for a global pin only if the local participant is
     * globally pinned.
     */
    private void onLockClick() {
        if (locked) {
            unlockActiveVideo();
            if (switchBackListener != null) {
                switchBackListener.onSwitchBackToActiveSpeaker();
            }
        } else if (pinned) {
            if (LiveMeetManager.getInstance().getMyRoster().isGlobalPinned()) {
                switchBackListener.onGlobalPinRequested();
            }
        }
    }

    /**
     * Calls onVideoSizeChanged only when the new participant reports a size and either the
     * previous one had none or its width or height differs, so an unchanged size causes no
     * relayout.
     */
    private void updateVideoSize(Participant prevRoster, Participant currentRoster) {
        if (currentRoster.getVideoSize() == null) {
            return;
        }

        if (prevRoster == null || prevRoster.getVideoSize() == null) {
            onVideoSizeChanged(currentRoster.getVideoSize().width, currentRoster.getVideoSize().height);
        } else {
            if (prevRoster.getVideoSize().width != currentRoster.getVideoSize().width ||
                    prevRoster.getVideoSize().height != currentRoster.getVideoSize().height) {
                onVideoSizeChanged(currentRoster.getVideoSize().width, currentRoster.getVideoSize().height);
            }
        }
    }

    @Override
    public void onRenderViewAttached(ViewGroup renderView) {
        Log.d(TAG, "onRenderViewAttached");
        frameView.setSurfaceFrameColor(Color.WHITE);
    }

    /**
     * Repeats pin()'s choice between the global-pin text and the lock button, for use after the
     * global-pin state changes. It does nothing when not pinned.
     */
    public void refreshPinUi() {
        if (pinned) {
            if (LiveMeetManager.getInstance().getMyRoster().isGlobalPinned()) {
                lockText.setText(R.string.Cancel_Global_Pin);
                lockText.setVisibility(VISIBLE);
                lockButton.setVisibility(GONE);
            } else {
                lockButton.setVisibility(VISIBLE);
                lockText.setVisibility(GONE);
            }
        }
    }

    protected void initViews(Context context) {
        // On API 29 and later, opts this view out of force-dark so its colors are not
        // auto-darkened.
        if (Build.VERSION.SDK_INT >= 29) {
            setForceDarkAllowed(false);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.partial_active_video_view, this);

        frameView = (MXVideoFrameView) super.findViewById(R.id.video_frame_view);
        // Registers this view for attach and detach callbacks from the container.
        frameView.setOnSurfaceContainerViewListener(this);
        frameView.setSurfaceFrameColor(Color.DKGRAY);

        rosterNameView = (MXRosterNameView) super.findViewById(R.id.roster_view);
        // Hidden until setActiveRoster finds a participant whose video has started.
        rosterNameView.setVisibility(View.GONE);


        lockText = (TextView) super.findViewById(R.id.tv_lock_video);
        lockText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLockClick();
            }
        });
        lockText.setVisibility(GONE);

        lockButton = (ImageButton) super.findViewById(R.id.btn_lock);
        lockButton.setVisibility(GONE);
    }

    /**
     * Returns true when both are null and false when only the active roster is null. Otherwise it
     * defers to isSameParticipant, which may receive null.
     */
    public boolean isSameRoster(Participant roster) {
        if (activeRoster == null && roster == null) {
            return true;

        } else if (activeRoster == null) {
            return false;

        } else {
            return activeRoster.isSameParticipant(roster);
        }
    }

    /**
     * Does nothing if already pinned. Otherwise it shows the global-pin cancel text when the local
     * participant is globally pinned, or else the lock button.
     */
    public void pin() {
        if (!pinned) {
            pinned = true;
            if (LiveMeetManager.getInstance().getMyRoster().isGlobalPinned()) {
                lockText.setText(R.string.Cancel_Global_Pin);
                lockText.setVisibility(VISIBLE);
                lockButton.setVisibility(GONE);
            } else {
                lockButton.setVisibility(VISIBLE);
                lockText.setVisibility(GONE);
            }
        }
    }

    public void lockActiveVideo() {
        Log.d(TAG, "lockActiveVideo");
        locked = true;
        // The flag is still set in 1-on-1 mode, so leaving that mode later can reveal the text.
        if (!oneOnOne) {
            lockText.setText(R.string.Cancel_Pin);
            lockText.setVisibility(VISIBLE);
        }
    }

    public void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;

        Log.w(TAG, "onVideoSizeChanged width=" + width + " height=" + height);
        if (rosterNameView != null) {
            int videoSize = 0;
            // Either dimension crossing a threshold is enough: 640 wide or 600 high gives level 2,
            // 320 or 300 gives 1, and anything smaller gives 0. For example, 480x360 is level 1
            // and 160x120 is level 0.
            if (videoWidth >= 640 || videoHeight >= 600) {
                videoSize = 2;
            } else if (videoWidth >= 320 || videoHeight >= 300) {
                videoSize = 1;
            }
            rosterNameView.updateNameColorForVideoSize(videoSize);
        }
        // Marks this view as needing layout, so the next pass re-runs onLayout with the new aspect
        // ratio.
        forceLayout();
    }

    /**
     * Ignored while the frame or its container is absent.
     */
    public void showProgressBar(boolean bShow) {
        if (frameView != null && frameView.getSurfaceContainer() != null) {
            frameView.getSurfaceContainer().setProgressBarVisible(bShow);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int videoWidth = this.videoWidth;
        int videoHeight = this.videoHeight;

        int myWidth = getWidth();
        int myHeight = getHeight();

        // Before any size is known, using the view's own size makes both ratios 1, so the frame
        // fills the view.
        if (this.videoWidth == 0 || this.videoHeight == 0) {
            videoWidth = myWidth;
            videoHeight = myHeight;
        }

        // Takes the smaller of the two scale factors so the whole video fits. For example, a
        // 1000x500 view with 800x800 video gives ratios 1.25 and 0.625; using 0.625 yields 500x500
        // placed at x=250, y=0.
        float magnifyRatio = (float) myWidth * 1.0f / videoWidth;
        float magnifyRatioHeight = (float) myHeight * 1.0f / videoHeight;
        if (magnifyRatio > magnifyRatioHeight) {
            magnifyRatio = magnifyRatioHeight;
        }

        // The compound assignment truncates the scaled float back to int.
        videoWidth *= magnifyRatio;
        videoHeight *= magnifyRatio;

        int x = (myWidth - videoWidth) / 2;
        int y = (myHeight - videoHeight) / 2;
        frameView.layout(x, y, x + videoWidth, y + videoHeight);
        // Both controls sit in the top-left corner at their measured sizes.
        lockText.layout(0, 0, lockText.getMeasuredWidth(), lockText.getMeasuredHeight());
        lockButton.layout(0, 0, lockButton.getMeasuredWidth(), lockButton.getMeasuredHeight());
    }

    @Override
    public void onRenderViewDetached() {
        Log.d(TAG, "onRenderViewDeattched");
    }


    /**
     * Turning the mode off brings back the lock text only when the view is still locked.
     */
    public void set1On1Mode(boolean oneOnOne) {
        this.oneOnOne = oneOnOne;
        if (oneOnOne) {
            lockText.setVisibility(GONE);
        } else {
            if (locked) {
                lockText.setVisibility(VISIBLE);
            }
        }
    }


    /**
     * Hides both the lock text and the button, and does nothing if not pinned.
     */
    public void unpin() {
        if (pinned) {
            pinned = false;
            lockText.setVisibility(GONE);
            lockButton.setVisibility(GONE);
        }
    }

    public void unlockActiveVideo() {
        Log.d(TAG, "unlockActiveVideo");
        locked = false;
        lockText.setVisibility(GONE);
    }

    /**
     * Order matters here: the previous participant is updated and compared for video size before
     * activeRoster is overwritten. The new roster is dereferenced, so it must be non-null.
     */
    public void setActiveRoster(Participant roster) {
        if (activeRoster != null) {
            activeRoster.setMuted(false);
        }

        updateVideoSize(activeRoster, roster);

        this.activeRoster = roster;
        this.activeRoster.setMuted(true);
        if (frameView != null) {
            frameView.setSurfaceFrameColor(Color.DKGRAY);
            frameView.getSurfaceContainer().setActiveRoster(roster, true);
        }
        if (rosterNameView != null) {
            // The name label shows only for a participant whose video has started; otherwise it is
            // hidden.
            if (roster.getVideoStart()) {
                rosterNameView.setVisibility(View.VISIBLE);
                rosterNameView.setNameAndRole(roster.getName(), roster.getPresenter());
            } else {
                rosterNameView.setVisibility(View.GONE);
            }
        }
    }

    public Participant getActiveRoster() {
        return activeRoster;
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return frameView.getSurfaceContainer();
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setSwitchBackToActiveSpeakerListener(SwitchBackToActiveSpeakerListener listener) {
        this.switchBackListener = listener;
    }

    public interface SwitchBackToActiveSpeakerListener {
        void onSwitchBackToActiveSpeaker();

        void onGlobalPinRequested();
    }

}
