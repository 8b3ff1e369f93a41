package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * A title with a text below it.
 */
public class TitleTextComponent extends BaseComponent {

    public TitleTextComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public void bindViews() {
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_subtitle = findViewById(R.id.tv_subtitle);
        tv_title.setText(entity.getTitle());
        tv_subtitle.setText(entity.getSubtitle());
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_ba_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_ba_1;
    }
}
