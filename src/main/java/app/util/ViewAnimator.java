/*
 * Small view animation helpers for sliding a view vertically while showing or hiding it, and for
 * cross-fading two views. Slides run for 400 ms on each view's own ViewPropertyAnimator. The
 * cross-fade builds, starts and returns an AnimatorSet.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public class ViewAnimator {
    // 平移动画
    public static void animateTranslation(final View view,
                                          int translationY,
                                          int visibility,
                                          android.animation.Animator.AnimatorListener listener) {
        if (view == null) {
            return;
        }

        // GONE with no offset hides the view at once without animating. GONE with an offset slides
        // the view there and leaves hiding to the listener, as slideOut does.
        if (visibility == View.GONE) {
            if (translationY == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.animate().translationY(translationY)
                        .setDuration(400);
                view.animate().setListener((android.animation.Animator.AnimatorListener) listener);
            }
        } else {
            view.animate().translationY(translationY)
                    .setDuration(400);
            // Any other visibility, INVISIBLE included, shows the view. Clearing the shared
            // listener keeps one left by an earlier hide from setting GONE when this slide ends.
            view.animate().setListener(null);
            view.setVisibility(View.VISIBLE);
        }
    }

    // 滑动动画
    public static void slideOut(final View view,
                                int translationY,
                                int visibility) {
        // The view becomes GONE only when the slide ends, so it stays visible while it moves.
        animateTranslation(view, translationY, visibility, new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animator) {

            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animator) {

            }
        });
    }

    /**
     * <p>两个View的渐变动画</p>
     * <p>被渐变的两个View一个逐渐透明直至隐藏；另一个View逐渐完全不透明直至完全显示</p>
     *
     * @param hide 被隐藏的View
     * @param show 被显示的View
     * @return 动画实例
     */
    public static Animator crossfade(View hide, View show, long startDelay, Animator.AnimatorListener listener) {
        // Duration of the fade-out of the hidden view.
        final int MOVE_DURATION = 300;
        // Duration of the fade-in of the shown view.
        final int HIDE_DURATION = 300;

        // Only alpha changes; the visibility of both views is left as it was.
        AnimatorSet set = new AnimatorSet();
        Animator anim = null;
        Interpolator interpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 0.1f);
        anim = ObjectAnimator.ofFloat(hide, "alpha", 1.0f, 0.0f);
        anim.setDuration(MOVE_DURATION);
        anim.setInterpolator(interpolator);
        anim.setStartDelay(0);

        Animator moveIn = ObjectAnimator.ofFloat(show, "alpha", 0.0f, 1.0f);
        moveIn.setDuration(HIDE_DURATION);
        moveIn.setInterpolator(interpolator);
        // The fade-in starts 150 ms (300 >> 1) into the set. The set therefore runs 450 ms after
        // startDelay, and the two fades overlap by 150 ms.
        moveIn.setStartDelay((MOVE_DURATION >> 1));

        set.setStartDelay(startDelay);
        set.addListener(listener);

        set.playTogether(anim, moveIn);
        // Starts the set here and returns it, so the caller can cancel it.
        set.start();
        return set;
    }
}
