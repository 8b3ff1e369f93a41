/*
 * Settings row that adds an icon, a title and an optional subtitle, all taken from XML attributes,
 * on top of the base row's borders and divider. Its content is inflated into the same
 * ConstraintLayout after the base constructor has added the shared template.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

public class MXConversationSettingItemLayout extends MXCommonItemLayout {

    public MXConversationSettingItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // The base template's views, inflated in the super constructor, stay in this layout. This
        // layout's children are added alongside them.
        LayoutInflater.from(context).inflate(R.layout.widget_mx_conversation_setting_item_layout, this);
        ImageView mIcon = findViewById(R.id.mxsetting_icon);
        TextView mTitle = findViewById(R.id.mxsetting_title);
        TextView mSubtitle = findViewById(R.id.mxsetting_subtitle);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MXConversationSettingItemLayout, defStyle, 0);
        if(a.hasValue(R.styleable.MXConversationSettingItemLayout_mx_icon)) {
            mIcon.setImageDrawable(a.getDrawable(R.styleable.MXConversationSettingItemLayout_mx_icon));
        }
        if(a.hasValue(R.styleable.MXConversationSettingItemLayout_mx_title)) {
            mTitle.setText(a.getString(R.styleable.MXConversationSettingItemLayout_mx_title));
        }
        // The subtitle is shown only when the attribute is present, so a row with no subtitle
        // takes up no space for it.
        if(a.hasValue(R.styleable.MXConversationSettingItemLayout_mx_subtitle)) {
            mSubtitle.setVisibility(VISIBLE);
            mSubtitle.setText(a.getString(R.styleable.MXConversationSettingItemLayout_mx_subtitle));
        } else {
            mSubtitle.setVisibility(GONE);
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is first measured against the parent's own specs, then ConstraintLayout runs
        // its normal measure pass.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
