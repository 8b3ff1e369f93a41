/*
 * Dismissible card that shows a pluralised count of pending actions, with a tinted icon. The count
 * decides visibility: zero hides the card. The close button runs an optional listener and then
 * hides the card. Nothing here makes it visible again except a later count above zero.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

public class MXActionBanner extends MaterialCardView {
    private TextView titleView;
    private ImageView iconView;
    /**
     * Optional. When it is null, the close button still hides the banner.
     */
    private View.OnClickListener closeListener;

    public MXActionBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_action_banner, this);
        titleView = view.findViewById(R.id.tv_action_banner_title);
        iconView = view.findViewById(R.id.iv_action_banner_icon);
        // The cast requires the icon's background in the layout to be a GradientDrawable. Because
        // the drawable is changed in place, any other view sharing that same drawable instance is
        // tinted too.
        GradientDrawable drawable = (GradientDrawable) iconView.getBackground();
        drawable.setColor(MaterialColors.getColor(iconView, R.attr.colorPrimary));
        // The alpha range is 0 to 255, so 27 draws the primary color at about 10.6% opacity, as a
        // faint tint behind the icon.
        drawable.setAlpha(27);

        // White title text is forced only in dark mode on API 29 and higher. Otherwise the
        // layout's own color stays.
        if(Build.VERSION.SDK_INT >= 29 && getContext() != null){
            if(UiUtils.isDarkMode(getContext())){
                titleView.setTextColor(Color.WHITE);
            }
        }
        view.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(closeListener != null) {
                    closeListener.onClick(v);
                }
                // Hiding runs after the listener, so the listener still sees the banner as
                // visible.
                MXActionBanner.this.setVisibility(GONE);
            }
        });
    }

    private void updateItemsNum(int itemsNum) {
        // Only exactly 0 hides the card. Any other value, negatives included, shows it and is
        // passed as both the plural quantity and the format argument. For example, 3 selects the
        // plural form for 3 with "3" filled in.
        if (itemsNum == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            titleView.setText(getResources().getQuantityString(R.plurals.x_Action, itemsNum, itemsNum));
        }
    }

    public void setActionItemsNum(int itemsNum) {
        updateItemsNum(itemsNum);
    }

    public void setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
    }
}
