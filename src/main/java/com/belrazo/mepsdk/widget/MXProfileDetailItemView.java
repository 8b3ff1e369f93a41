/*
 * Profile row with an icon, a title, a subtitle and optional right-hand text with a trailing
 * arrow. These are filled from mx_ attributes on inflation and changed afterwards through setters.
 * The row builds on MXCommonItemLayout, whose divider it indents by overriding
 * adjustDividerMargins.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

public class MXProfileDetailItemView extends MXCommonItemLayout {

    private ImageView iconView;
    private TextView subtitleView;
    private TextView rightTextView;

    public MXProfileDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_mxprofile_detail_item, this);
        iconView = (ImageView) findViewById(R.id.mxprofile_detail_item_icon);
        // The title is held only locally, so it can be set from attributes alone; the icon,
        // subtitle and right text stay reachable through fields.
        TextView titleView = (TextView) findViewById(R.id.mxprofile_detail_item_title);
        subtitleView = (TextView) findViewById(R.id.mxprofile_detail_item_subtitle);
        rightTextView = findViewById(R.id.mxprofile_detail_item_right_text);
        // The arrow is the end drawable of the right text, so it shows only when that text view is
        // visible.
        rightTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                AppCompatResources.getDrawable(context, R.drawable.ic_small_right_arrow), null);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MXProfileDetailItemView, defStyleAttr, 0);
        if (ta.hasValue(R.styleable.MXProfileDetailItemView_mx_icon)) {
            Drawable drawable = ta.getDrawable(R.styleable.MXProfileDetailItemView_mx_icon);
            iconView.setImageDrawable(drawable);
        }
        if (ta.hasValue(R.styleable.MXProfileDetailItemView_mx_title)) {
            String title = ta.getString(R.styleable.MXProfileDetailItemView_mx_title);
            titleView.setText(title);
        }

        if (ta.hasValue(R.styleable.MXProfileDetailItemView_mx_subtitle)) {
            String subtitle = ta.getString(R.styleable.MXProfileDetailItemView_mx_subtitle);
            subtitleView.setText(subtitle);
        }

        // The right text is shown only when the attribute is given; otherwise it is removed from
        // layout with GONE.
        if (ta.hasValue(R.styleable.MXProfileDetailItemView_mx_righttext)) {
            String righttext = ta.getString(R.styleable.MXProfileDetailItemView_mx_righttext);
            rightTextView.setText(righttext);
            rightTextView.setVisibility(VISIBLE);
        } else {
            rightTextView.setVisibility(GONE);
        }

        // A tint color replaces the icon's colors through setColorFilter; without the attribute,
        // the drawable keeps its own colors.
        if (ta.hasValue(R.styleable.MXProfileDetailItemView_mx_tint_color)) {
            int color = ta.getColor(R.styleable.MXProfileDetailItemView_mx_tint_color, 0);
            iconView.setColorFilter(color);
        }

        ta.recycle();
    }

    @Override
    protected void adjustDividerMargins() {
        // Indents the inherited divider 17dp from the start. With layout params that are not
        // ConstraintLayout params, nothing changes.
        ViewGroup.LayoutParams params = divider.getLayoutParams();
        int margin = DimenUtil.dpToPx(getContext(), 17);
        if (params instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) params).setMarginStart(margin);
        }
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public CharSequence getSubtitle() {
        return subtitleView.getText();
    }

    public void setSubtitle(CharSequence text) {
        subtitleView.setText(text);
    }

    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
        // Force dark is turned off on API 29 and up, so the chosen color is shown as given rather
        // than adjusted for a dark theme.
        if (Build.VERSION.SDK_INT >= 29) {
            subtitleView.setForceDarkAllowed(false);
        }
    }

    /**
     * Exposes the right text view so callers can change its text or visibility directly.
     */
    public TextView getRightTextView() {
        return rightTextView;
    }
}
