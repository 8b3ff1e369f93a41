package app.insets

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import com.belrazo.util.Log

/**
 * A [WindowInsetsAnimationCompat.Callback] which applies the persistent insets right away
 * and defers the deferred insets while their animation runs.
 *
 * @param supportWindowInsetsAnimation set true to handle deferred [deferredInsetTypes]
 * by WindowInsetsAnimationCompat.Callback
 * @param persistentInsetTypes the [WindowInsetsCompat.Type] values of the insets
 *          can be handled persistently
 * @param deferredInsetTypes the [WindowInsetsCompat.Type] values of the insets
 *                    should be deferred to handle until the animation ends
 */
class RootViewDeferringInsetsCallback(
    private val supportWindowInsetsAnimation: Boolean,
    private val persistentInsetTypes: Int,
    private val deferredInsetTypes: Int,
    private val onApplyWindowDeferringInsets: (View, WindowInsetsCompat, Insets) -> WindowInsetsCompat
) : WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE),
    OnApplyWindowInsetsListener {

    private var rootView: View? = null
    private var lastWindowInsets: WindowInsetsCompat? = null
    private var animating: Boolean = false

    init {
        // A type in both masks would be applied at once and also deferred, so the masks must not
        // overlap.
        require((persistentInsetTypes and deferredInsetTypes) == 0) {
            "persistentInsetTypes and deferredInsetTypes can not contain " +
                    "any of  same WindowInsetsCompat.Type values"
        }
    }

    override fun onApplyWindowInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // Store the view and insets for use in onEnd() below
        rootView = v
        lastWindowInsets = windowInsets

        // Without animation support, deferred types are applied together with the persistent ones.
        val types: Int = if (!supportWindowInsetsAnimation) {
            persistentInsetTypes or deferredInsetTypes
        } else {
            // While a deferred-type animation runs, deferred types are left out of the insets
            // passed to the callback. They are applied once onEnd re-dispatches.
            if (animating) {
                // If we're animating, handle the insets types of persistentInsetTypes
                persistentInsetTypes
            } else {
                // Otherwise, we'll handle the insets types of deferredInsetTypes too
                persistentInsetTypes or deferredInsetTypes
            }
        }

        val insets: Insets = windowInsets.getInsets(types)
        return onApplyWindowDeferringInsets(v, windowInsets, insets)
    }

    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        Log.v(TAG, "onEnd()")

        // Only an animation that covers a deferred type clears the flag. Other animations ending
        // leave it set.
        if (animating && (animation.typeMask and deferredInsetTypes) != 0) {
            animating = false

            // Re-apply the saved insets since we now handle our deferred inset types.
            rootView?.let { rootView ->
                lastWindowInsets?.let { windowInsets ->
                    ViewCompat.dispatchApplyWindowInsets(rootView, windowInsets)
                }
            }
        }
    }

    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        Log.v(TAG, "onPrepare()")

        if ((animation.typeMask and deferredInsetTypes) != 0) {
            // If this is an animation for our deferred insets, set animating to true
            animating = true
        }
    }

    /**
     * Insets pass through unchanged. This callback only tracks when animations start and end.
     */
    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnims: MutableList<WindowInsetsAnimationCompat>
    ): WindowInsetsCompat {
        return insets
    }

    companion object {
        private const val TAG = "RootViewDeferringInsetsCallback"
    }
}
