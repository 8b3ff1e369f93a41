/*
 * Shows title, subtitle, currency and amount, with the amount colored red or green, plus an unread
 * count read from the entity's label. Feed and detail modes both inflate layout_be_4_d, so the
 * layout type makes no visible difference here.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;

public class UnreadBadgeComponent extends BaseComponent {

    @Override
    public void bindViews() {
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_subtitle = findViewById(R.id.tv_subtitle);
        TextView tv_currency = findViewById(R.id.tv_currency);
        TextView tv_amount = findViewById(R.id.tv_amount);
        // In this layout the tv_label id holds an ExUnreadBadgeTextView. The label feeds the badge
        // count instead of being shown as text.
        ExUnreadBadgeTextView unread_btn = findViewById(R.id.tv_label);

        if (entity!=null){
            tv_title.setText(entity.getTitle());
            tv_subtitle.setText(entity.getSubtitle());
            tv_currency.setText(entity.getCurrency());
            tv_amount.setText(entity.getAmount());
            // Only a non-empty label sets a count; a null or empty label leaves the badge as the
            // layout defines it. Any text that is not a plain integer, such as "3+", makes
            // Integer.parseInt throw NumberFormatException.
            if (!TextUtils.isEmpty(entity.getLabel())){
                unread_btn.setUnreadCount(Integer.parseInt(entity.getLabel()));
            }

            // Throws IllegalArgumentException if the theme lacks colorOnSurface. Green and red
            // replace this color, and any other value keeps it.
            int payloadColor= MaterialColors.getColor(tv_amount,R.attr.colorOnSurface);
            if (entity.getAmount_color()== CardsDef.Color.green){
                payloadColor=getResources().getColor(R.color.card_color_green);
            }else if (entity.getAmount_color()== CardsDef.Color.red){
                payloadColor=getResources().getColor(R.color.card_color_red);
            }
            tv_amount.setTextColor(payloadColor);
        }
    }


    public UnreadBadgeComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_be_4_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_be_4_d;
    }
}
