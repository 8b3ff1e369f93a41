/*
 * Label that shows a presence status as text in the status color, over a lighter fill of the same
 * color. An optional mx_title replaces the standard status text.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.mepsdk.R;
import com.belrazo.util.ColorUtils;

import app.deeplink.PresenceUtils;

public class MXPresenceTextView extends AppCompatTextView {

    public MXPresenceTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MXPresenceTextView, defStyleAttr, 0);
        // Set before applyStatus, which requires the background to be a GradientDrawable so it can
        // recolor the fill.
        setBackgroundResource(R.drawable.profile_presence_status_bg);
        String title = null;
        if (ta.hasValue(R.styleable.MXPresenceTextView_mx_title)) {
            title = ta.getString(R.styleable.MXPresenceTextView_mx_title);
        }
        int status = ta.getInt(R.styleable.MXPresenceTextView_mx_ps_status, 300);
        applyStatus(status, title, null);
        ta.recycle();
    }

    public void applyStatus(int status, String title, String type) {
        GradientDrawable bg = (GradientDrawable) getBackground();
        int color = PresenceUtils.getStatusColor(getContext(), status);
        // The fill is the status color passed through ColorUtils.lighter with 0.8, while the text
        // keeps the full color.
        bg.setColor(ColorUtils.lighter(color, 0.8f));
        setTextColor(color);

        // An empty or null title falls back to the text for the status and type; initView always
        // passes a null type.
        if (TextUtils.isEmpty(title)) {
            setText(PresenceUtils.getStatusText(status, type));
        } else {
            setText(title);
        }
    }
}
