/*
 * Simpler profile row that shows only a title, read from the mx_title attribute of the
 * MXProfileDetailItemView styleable. It indents its inherited divider the same way
 * MXProfileDetailItemView does.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

public class MXProfileDetailItemView2 extends MXCommonItemLayout {

    public MXProfileDetailItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_mxprofile_detail_item_2, this);
        TextView titleView = (TextView) findViewById(R.id.mxprofile_detail_item_title);

        // Reuses the other row's styleable, so the same mx_title attribute works in XML for both
        // rows; the other attributes in that set are ignored here.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MXProfileDetailItemView, defStyleAttr, 0);
        if (ta.hasValue(R.styleable.MXProfileDetailItemView_mx_title)) {
            String title = ta.getString(R.styleable.MXProfileDetailItemView_mx_title);
            titleView.setText(title);
        }

        ta.recycle();
    }

    @Override
    protected void adjustDividerMargins() {
        // Sets a 17dp start margin on the divider only when its params are ConstraintLayout
        // params.
        ViewGroup.LayoutParams params = divider.getLayoutParams();
        int margin = DimenUtil.dpToPx(getContext(), 17);
        if (params instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) params).setMarginStart(margin);
        }
    }
}
