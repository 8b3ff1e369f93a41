package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.mepsdk.R;

/**
 * Badge that shows an unread count, using its activated state and text color to tell a count above
 * zero from zero.
 */
public class ExUnreadBadgeTextView extends AppCompatTextView {

    public ExUnreadBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    public void setUnreadCount(int unreadCount) {
        // Zero and negative values both take the inactive branch and are still shown as numbers.
        // For example, -2 gives inactive styling with the text "-2".
        if (unreadCount > 0) {
            setTextColor(MaterialColors.getColor(this, R.attr.colorOnPrimary));
            setActivated(true);
        } else {
            setActivated(false);
            setTextColor(MaterialColors.getColor(this, R.attr.colorOnDisabled));
        }

        setText(String.valueOf(unreadCount));
    }

    public void initBackground() {
        // Called from the constructor, so any background set in XML is replaced.
        setBackgroundDrawable(getResources().getDrawable(R.drawable.ex_item_unread_bg));
    }
}
