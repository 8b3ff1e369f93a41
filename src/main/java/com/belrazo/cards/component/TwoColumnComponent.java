package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * A label on the left and its value (title) on the right.
 */
public class TwoColumnComponent extends BaseComponent {

    public TwoColumnComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public void bindViews() {
        TextView tv_label = findViewById(R.id.tv_label);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_label.setText(entity.getLabel());
        tv_title.setText(entity.getTitle());
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bc_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bc_1;
    }
}
