/*
 * URL span that draws its link text in fixed app colors with no underline, and can optionally
 * paint a highlight background behind it. Taps go to the default URLSpan handling, and
 * highlighting is read again each time the span is drawn.
 */
package com.belrazo.mepsdk.util;

import android.os.Build;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import core.AppContext;

public class NoUnderLineClickSpan extends URLSpan
{
    /**
     * Read only in updateDrawState. Changing it does not redraw the text, so the host view must
     * redraw for the new state to show.
     */
    private boolean highlighted;

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint)
    {
        // The dark palette is used only when dark mode is on and the API level is 29 or higher. On
        // older devices, dark mode still gets the light colors.
        if(UiUtils.isDarkMode(AppContext.getContext()) && Build.VERSION.SDK_INT >= 29) {
            // When highlighted is false, bgColor is not touched, so the paint keeps whatever
            // background color it already had.
            if(highlighted) {
                textPaint.bgColor = AppContext.getColor(R.color.web_url_text_color_dark_bg);
            }
            textPaint.setColor(AppContext.getColor(R.color.web_url_text_color_dark));
        } else {
            if(highlighted) {
                textPaint.bgColor = AppContext.getColor(R.color.web_url_text_color_bg);
            }
            textPaint.setColor(AppContext.getColor(R.color.web_url_text_color));
        }
        // This runs after URLSpan's defaults are replaced, so links never get an underline,
        // whatever the theme.
        textPaint.setUnderlineText(false);
    }

    public NoUnderLineClickSpan(String url)
    {
        super(url);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);
    }

}
