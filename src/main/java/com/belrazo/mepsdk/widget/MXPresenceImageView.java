/*
 * Image view that shows the presence icon tinted with the color of a status code, taking the
 * starting code from the mx_ps_status attribute, or 300 when that attribute is absent.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.mepsdk.R;

import app.deeplink.PresenceUtils;

public class MXPresenceImageView extends AppCompatImageView {

    public MXPresenceImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MXPresenceImageView, defStyleAttr, 0);
        setScaleType(ScaleType.CENTER_INSIDE);
        setImageResource(R.drawable.profile_edit_presence_status_icon);
        // The attribute is read before recycle, which must come last because a recycled TypedArray
        // can no longer be read.
        int status = ta.getInt(R.styleable.MXPresenceImageView_mx_ps_status, 300);
        setStatus(status);
        ta.recycle();
    }

    public void setStatus (int status) {
        int color = PresenceUtils.getStatusColor(getContext(), status);
        // SRC_IN keeps the icon's shape and alpha but replaces its colors with the status color,
        // so each call overrides the previous tint.
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
}
