package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

/**
 * Selectable support category row.
 */
public class MXSupportCategoryItemView extends AppCompatCheckedTextView {

    public MXSupportCategoryItemView(Context context) {
        super(context);
    }

    public MXSupportCategoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCategoryName(CharSequence name) {
        setText(name);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setChecked(selected);
    }
}
