/*
 * Builds Material snackbars that float above the bottom edge with 8dp side and bottom margins,
 * centred horizontally. Each public entry creates the snackbar with Snackbar.make, then either
 * adds a loading spinner to its action button or rewrites its layout params. The show and
 * showSnackbar paths display it; createSnackbar only returns it, so the caller must call show().
 * Margins are converted from dp with the display density of the application context.
 */
package app.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.mepsdk.R;

import core.AppContext;

public class SnackbarUtil {

    /**
     * Rounds dp times density to whole pixels. For example, 8dp at density 2.75 is 22px.
     */
    private static int dpToPx(float dp) {
        return Math.round(dp * AppContext.getContext().getResources().getDisplayMetrics().density);
    }

    public static Snackbar createSnackbar(Context context, @NonNull View view, @NonNull String text, int duration, boolean showLoading) {
        if (showLoading) {
            // With loading on, the spinner is added but the floating layout is not applied, so the
            // snackbar keeps its default placement.
            return withLoadingAction(context, Snackbar.make(view, text, duration), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, showLoading);
        } else {
            return applyFloatingLayout(Snackbar.make(view, text, duration), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }

    private static Snackbar withLoadingAction(Context context, @NonNull Snackbar snackbar, int gravity, boolean showLoading) {
        if (showLoading) {
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
            Button actionButton = layout.findViewById(R.id.snackbar_action);
            // The spinner goes in only when the action view is a MaterialButton. Otherwise the
            // snackbar comes back unchanged.
            if (actionButton instanceof MaterialButton) {
                IndeterminateDrawable<CircularProgressIndicatorSpec> progressDrawable = IndeterminateDrawable.createCircularDrawable(context,
                        new CircularProgressIndicatorSpec(context, null, 0, R.style.Widget_Material3_CircularProgressIndicator_ExtraSmall));

                MaterialButton mb = (MaterialButton) actionButton;
                mb.setIcon(progressDrawable);
                mb.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                actionButton.setVisibility(View.VISIBLE);
            }
        } else {
            applyFloatingLayout(snackbar, gravity);
        }
        return snackbar;
    }

    private static Snackbar applyFloatingLayout(@NonNull Snackbar snackbar, int gravity) {
        ViewGroup.LayoutParams lp = snackbar.getView().getLayoutParams();
        // Inside a CoordinatorLayout the existing params are edited in place.
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) lp;
            params.gravity = gravity;
            params.bottomMargin = dpToPx(8);
            params.leftMargin = dpToPx(8);
            params.rightMargin = dpToPx(8);
            snackbar.getView().setLayoutParams(params);
        } else {
            // Otherwise the params are replaced with new FrameLayout params that copy only width
            // and height, so other settings of the original params are dropped.
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(lp.width, lp.height);
            fp.gravity = gravity;
            fp.bottomMargin = dpToPx(8);
            fp.leftMargin = dpToPx(8);
            fp.rightMargin = dpToPx(8);
            snackbar.getView().setLayoutParams(fp);
        }
        return snackbar;
    }

    private static Snackbar applyFloatingLayoutWithOffset(@NonNull Snackbar snackbar, int gravity, int bottomMargin) {
        ViewGroup.LayoutParams lp = snackbar.getView().getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) lp;
            params.gravity = gravity;
            // The extra offset is added in pixels as given, with no dp conversion. For example, at
            // density 2 an offset of 40 gives 16 + 40 = 56px.
            params.bottomMargin = dpToPx(8) + bottomMargin;
            params.leftMargin = dpToPx(8);
            params.rightMargin = dpToPx(8);
            snackbar.getView().setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(lp.width, lp.height);
            fp.gravity = gravity;
            fp.bottomMargin = dpToPx(8) + bottomMargin;
            fp.leftMargin = dpToPx(8);
            fp.rightMargin = dpToPx(8);
            snackbar.getView().setLayoutParams(fp);
        }
        return snackbar;
    }

    public static Snackbar showResourceSnackbar(@NonNull View view, @StringRes int resId, int duration) {
        String text = view.getContext().getResources().getString(resId);
        return showSnackbar(view, text, duration);
    }

    public static Snackbar showResourceSnackbarWithOffset(@NonNull View view, @StringRes int resId, int duration, int bottomMargin) {
        final String text = view.getContext().getResources().getString(resId);
        Snackbar snackbar = Snackbar.make(view, text, duration);
        // The offset snackbar is shown here before it is returned.
        applyFloatingLayoutWithOffset(snackbar, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bottomMargin).show();
        return snackbar;
    }


    private static Snackbar showFloatingSnackbar(@NonNull Snackbar snackbar, int gravity) {
        applyFloatingLayout(snackbar, gravity);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showSnackbar(@NonNull View view, @NonNull String text, int duration) {
        return showFloatingSnackbar(Snackbar.make(view, text, duration), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public static Snackbar show(@NonNull View view, @StringRes int resId, int duration) {
        return showResourceSnackbar(view, resId, duration);
    }
}
