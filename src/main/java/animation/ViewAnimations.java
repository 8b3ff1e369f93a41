package animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Short view animations: a flash that shows the view and fades it out (the camera shutter).
 */
public final class ViewAnimations {

    private static final long FLASH_DURATION_MS = 300;

    private ViewAnimations() {
    }

    /** Shows the view fully opaque and fades it out, starting after the given delay (ms). */
    public static void animate(View view, long startDelay) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        Animation flash = new AlphaAnimation(1f, 0f);
        flash.setStartOffset(startDelay);
        flash.setDuration(FLASH_DURATION_MS);
        flash.setFillAfter(true);
        view.startAnimation(flash);
    }
}
