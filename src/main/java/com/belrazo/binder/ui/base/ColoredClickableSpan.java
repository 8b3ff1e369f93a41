/*
 * Clickable text span that passes each click, together with the span itself, to a listener. It
 * draws its text in a chosen colour with no underline, shadow or background.
 */
package com.belrazo.binder.ui.base;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.belrazo.util.Log;

/**
 * 指定-206颜色代表的是链接的颜色，linkTextColor
 */
public class ColoredClickableSpan extends ClickableSpan {

    public interface OnSpanClickListener<T extends ColoredClickableSpan> {
        void onSpanClick(View v, T span);
    }

    /**
     * Raw type, so the span passed to onSpanClick is not checked against the listener's type
     * parameter.
     */
    private OnSpanClickListener listener;
    private int color;

    public ColoredClickableSpan(int color, OnSpanClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onSpanClick(view, this);
        } else {
            Log.w("ClickableSpan", "listener was null");
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // super applies the default link colour and underline, and the lines below override both.
        super.updateDrawState(ds);
        // reset style.
        if (color == -206) {
            ds.setColor(ds.linkColor);
        } else {
            ds.setColor(color);
        }
        ds.clearShadowLayer();
        ds.setUnderlineText(false);
        // Zero is a transparent background.
        ds.bgColor = 0;
    }

}
