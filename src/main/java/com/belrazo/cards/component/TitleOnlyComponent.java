package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * A title alone.
 */
public class TitleOnlyComponent extends BaseComponent {

    public TitleOnlyComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public void bindViews() {
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(entity.getTitle());
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_hf_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_hf_1;
    }
}
