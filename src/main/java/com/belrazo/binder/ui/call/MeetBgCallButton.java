/*
 * A call-control button made of a background view, an icon and a label, all looked up after
 * inflation. Enabling or disabling it passes the state to the three children and then to itself.
 * The remaining setters change the icon image, the label text and the label colour. The children
 * are assigned only in onFinishInflate, so every other method needs the layout inflated first.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.belrazo.mepsdk.R;

public class MeetBgCallButton extends FrameLayout {
    private ImageView icon;
    private View background;
    private TextView label;
    /**
     * Static, so every instance writes the same resource colour into one shared field.
     */
    private static int disabledColor;

    public MeetBgCallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        disabledColor = getContext().getResources().getColor(R.color.tel_meet_disabled_color);
        icon = super.findViewById(R.id.image1);
        label = super.findViewById(R.id.text1);
        background = super.findViewById(R.id.background);
    }

    /**
     * The children get the state first so their own state-based drawables and text colours switch
     * along with the container.
     */
    @Override
    public void setEnabled(boolean enabled) {
        background.setEnabled(enabled);
        icon.setEnabled(enabled);
        label.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setIcon(@DrawableRes int resId) {
        icon.setImageResource(resId);
    }

    public void setText(@StringRes int resId) {
        label.setText(resId);
    }

    public void setTextColor(@ColorInt int color) {
        label.setTextColor(color);
    }
}
