/*
 * URL span whose link text takes the theme's colorPrimary, resolved from the given context, and is
 * drawn without an underline. Clicks keep URLSpan's default behavior.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.color.MaterialColors;
import com.belrazo.mepsdk.R;

public class NoUnderLineSpan extends URLSpan {

    /**
     * Held for the span's whole life and used on every redraw to resolve the theme attribute.
     */
    private Context context;

    public NoUnderLineSpan(String url, Context context) {
        super(url);
        this.context = context;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // If colorPrimary is not defined in the context's theme, the fallback 0 is used, which
        // draws fully transparent text.
        ds.setColor(MaterialColors.getColor(context, R.attr.colorPrimary,0));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);
    }

}
