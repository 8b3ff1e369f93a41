package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.color.MaterialColors;
import com.belrazo.mepsdk.R;

/**
 * Base row layout that inflates a shared item template with optional top and bottom borders and a
 * divider. Border visibility and color come from XML attributes. Subclasses inflate their own
 * content into the same layout after this constructor runs, and can change how the divider margins
 * are set by overriding adjustDividerMargins.
 */
public class MXCommonItemLayout extends ConstraintLayout {
    private View topBorder;
    private View bottomBorder;
    /**
     * Protected so that subclasses can show it. It starts out hidden.
     */
    protected View divider;

    public MXCommonItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Resolved from the theme before inflation. It is used only when the border color
        // attribute exists but cannot be read as a color.
        int defaultBorderColor = MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant);

        View mView = LayoutInflater.from(context).inflate(R.layout.widget_mxprofile_item_layout, this);
        topBorder = mView.findViewById(R.id.mxprofile_item_top_border);
        bottomBorder = mView.findViewById(R.id.mxprofile_item_bottom_border);
        divider = mView.findViewById(R.id.mxprofile_item_divider);
        // Called during the base constructor. An override in a subclass therefore runs before that
        // subclass's own fields are set.
        adjustDividerMargins();

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MXCommonItemLayout, defStyle, 0);
        if(a.hasValue(R.styleable.MXCommonItemLayout_mx_border_color)) {
            int color = a.getColor(R.styleable.MXCommonItemLayout_mx_border_color, defaultBorderColor);
            topBorder.setBackgroundColor(color);
            bottomBorder.setBackgroundColor(color);
        }
        // Both borders are shown unless turned off in XML.
        boolean showTopBorder = a.getBoolean(R.styleable.MXCommonItemLayout_mx_top_border, true);
        boolean showBottomBorder = a.getBoolean(R.styleable.MXCommonItemLayout_mx_bottom_border, true);
        topBorder.setVisibility(showTopBorder ? VISIBLE : GONE);
        bottomBorder.setVisibility(showBottomBorder ? VISIBLE : GONE);
        divider.setVisibility(GONE);
        a.recycle();
    }

    protected void adjustDividerMargins() {
        Object layoutParams = divider.getLayoutParams();
        // Margins are zeroed only when the divider's params are ConstraintLayout params. Any other
        // params type is left as it is.
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutParams;
            params.setMarginStart(0);
            params.setMarginEnd(0);
        }
    }
}
