/*
 * Keeps the displayed drawable's animation tied to the view's window attachment and to image
 * changes. Every hook routes through setAnimating, which starts or stops a drawable of type
 * animation.AnimatedDrawable and recurses into each layer of a LayerDrawable, so animated layers
 * nested at any depth are reached.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AnimatedImageView extends AppCompatImageView {
  
    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); 
    }
    
    /**
     * Any other drawable type, including null, fails both instanceof checks and is left alone.
     */
    private static void setAnimating(Drawable d, boolean shouldAnimate) {
        if (d instanceof animation.AnimatedDrawable) {
            ((animation.AnimatedDrawable) d).setAnimating(shouldAnimate);              
        } else if (d instanceof LayerDrawable) {
            LayerDrawable b = (LayerDrawable) d;
            for (int i = 0, N = b.getNumberOfLayers(); i < N; i++) {
                setAnimating(b.getDrawable(i), shouldAnimate);
            }
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Started only after super has attached the view.
        setAnimating(getDrawable(), true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the current drawable's animation before the view leaves the window, keeping the
        // drawable so it can resume on reattach.
        setAnimating(getDrawable(), false);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable newDrawable) {
        // Read before super replaces it, since getDrawable afterwards returns the new drawable.
        Drawable oldDrawable = getDrawable();
        super.setImageDrawable(newDrawable);
        // The previous drawable is stopped before the new one is started.
        setAnimating(oldDrawable, false);
        setAnimating(newDrawable, true);
    }

    
}
