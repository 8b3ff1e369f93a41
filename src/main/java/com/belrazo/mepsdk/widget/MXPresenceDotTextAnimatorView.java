/*
 * Shows a presence status as text with a dot, switching statuses by crossfading between two
 * stacked MXPresenceDotTextView children. One child is visible while the other is gone. setStatus
 * writes the new status into the hidden child and fades to it, or updates the visible child in
 * place when both the old and new statuses are notifiable. The last status and the latest animator
 * are kept so the next call can compare against the one and finish the other.
 */
package com.belrazo.mepsdk.widget;

import android.animation.Animator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.callback.PresenceInteractor;
import app.util.ViewAnimator;

public class MXPresenceDotTextAnimatorView extends FrameLayout {
    /**
     * Latest crossfade; it is ended before a new switch starts, so two switches do not run at
     * once.
     */
    private Animator animator;
    /**
     * Status from the previous setStatus call; null until the first one.
     */
    private PresenceInteractor.PresenceData status;
    private MXPresenceDotTextView primaryView;
    private MXPresenceDotTextView secondaryView;

    public MXPresenceDotTextAnimatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        // Both children get the same attributes and sizing. The secondary starts gone, so the
        // primary is the one shown first.
        primaryView = new MXPresenceDotTextView(context, attrs, defStyleAttr);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        primaryView.setLayoutParams(layoutParams);
        primaryView.setId(0);
        primaryView.setEllipsize(TextUtils.TruncateAt.END);
        primaryView.setMaxLines(1);
        primaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        primaryView.setVisibility(VISIBLE);

        secondaryView = new MXPresenceDotTextView(context, attrs, defStyleAttr);
        secondaryView.setLayoutParams(layoutParams);
        secondaryView.setId(0);
        secondaryView.setEllipsize(TextUtils.TruncateAt.END);
        secondaryView.setMaxLines(1);
        secondaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        secondaryView.setVisibility(GONE);

        addView(primaryView);
        addView(secondaryView);
    }

    public void setStatus(@NonNull PresenceInteractor.PresenceData status) {
        // While this view or an ancestor is hidden, no animation runs. The primary is reset as the
        // visible child, and both children take the new status, so either can be faded away from
        // later.
        if (!isShown()) {
            primaryView.setVisibility(VISIBLE);
            primaryView.setAlpha(1f);
            secondaryView.setVisibility(GONE);
            secondaryView.setAlpha(0f);

            primaryView.setStatus(status);
            secondaryView.setStatus(status);
        } else {
            // Update the visible view in place, without animation.
            if(this.status != null && this.status.isNotifiable() && status.isNotifiable()) {
                if (primaryView.isShown()) {
                    primaryView.setStatus(status);
                } else if (secondaryView.isShown()) {
                    secondaryView.setStatus(status);
                }
            } else {
                // Otherwise the hidden child takes the new status and is brought in through a
                // crossfade with a duration of 0.
                if (primaryView.isShown()) {
                    if (animator != null && animator.isRunning()) {
                        animator.end();
                    }
                    secondaryView.setStatus(status);
                    animateSwitch(primaryView, secondaryView, 0);
                } else if (secondaryView.isShown()) {
                    if (animator != null && animator.isRunning()) {
                        animator.end();
                    }
                    primaryView.setStatus(status);
                    animateSwitch(secondaryView, primaryView, 0);
                }
            }
        }
        // Saved after the switch so the next call can compare the notifiable state of the old and
        // new statuses.
        this.status = status;
    }

    /**
     * The listener makes the target visible at alpha 0 as the fade starts. At the end, it sets the
     * target to full opacity and hides the source, leaving one child visible.
     */
    private void animateSwitch(final View fromView, final View toView, long duration) {
        animator = ViewAnimator.crossfade(fromView, toView, duration, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                toView.setAlpha(0f);
                toView.setVisibility(VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                toView.setAlpha(1f);
                fromView.setVisibility(GONE);
            }
            @Override
            public void onAnimationCancel(Animator animator) {

            }
            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }
}
