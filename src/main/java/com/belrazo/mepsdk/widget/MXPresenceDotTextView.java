/*
 * Text view that renders one presence status in the status color. It shows either a formatted
 * last-access time without a dot, or a colored dot followed by a status title. Both constructors
 * apply a default status through initDefaultStatus, so the view starts with a status set.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import app.callback.PresenceInteractor;

import app.deeplink.PresenceUtils;

public class MXPresenceDotTextView extends AppCompatTextView {

    public MXPresenceDotTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDefaultStatus(context, attrs, 0);
    }
    private void setLeftDotIndicator(@ColorInt int color) {
        // Reuses the left compound drawable when one exists, so repeated calls only retint it.
        // Otherwise a mutated copy of the icon is sized to 8dp and placed at the start with 6dp
        // padding; mutate keeps the tint from reaching other users of that drawable.
        Drawable dot = getCompoundDrawables()[0];
        if (dot == null) {
            dot = getContext().getResources().getDrawable(R.drawable.profile_edit_presence_status_icon).mutate();
            dot.setBounds(0, 0, DimenUtil.dpToPx(getContext(), 8), DimenUtil.dpToPx(getContext(), 8));
            setCompoundDrawablesRelative(dot, null, null, null);
            setCompoundDrawablePadding(DimenUtil.dpToPx(getContext(), 6));
        }
        dot.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public void setStatus(PresenceInteractor.PresenceData status) {
        int color = PresenceUtils.getStatusColor(getContext(), status.status);
        setTextColor(color);

        // A notifiable status removes the dot and shows the accessed time instead of a status
        // label.
        if (status.isNotifiable()) {
            setCompoundDrawablesRelative(null, null, null, null);
            setText(PresenceUtils.formatAccessedTime(status.accessedTime));
        } else {
            setLeftDotIndicator(color);
            // A custom title is used only when isCustomized is set and the title is non-empty;
            // otherwise the label comes from the status code and type.
            final String title = status.isCustomized ? status.title : null;
            if (TextUtils.isEmpty(title)) {
                setText(PresenceUtils.getStatusText(status.status, status.type));
            } else {
                setText(title);
            }
        }
    }
    public MXPresenceDotTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaultStatus(context, attrs, defStyleAttr);
    }

    private void initDefaultStatus(Context context, AttributeSet attrs, int defStyleAttr) {
        // Default data with status code 300 and no custom title, applied through setStatus like
        // any later update.
        final PresenceInteractor.PresenceData status =
                new PresenceInteractor.PresenceData("", 300, 0, 0, "", false, 0, false, 0, null);
        setStatus(status);
    }
}
