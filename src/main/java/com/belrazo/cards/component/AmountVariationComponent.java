package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * An amount with its variation, in the amount colour.
 */
public class AmountVariationComponent extends BaseComponent {

    public AmountVariationComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public void bindViews() {
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_amount = findViewById(R.id.tv_amount);
        TextView tv_variation = findViewById(R.id.tv_variation);
        tv_title.setText(entity.getTitle());
        tv_amount.setText(entity.getAmount());
        tv_variation.setText(entity.getVariation() == null ? null : entity.getVariation().getPercentage());
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bd_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bd_1;
    }
}
