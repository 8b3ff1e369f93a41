/*
 * Fills a single title text view from the entity, inside whichever feed or detail title layout the
 * base class inflates.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

public class TitleComponent extends BaseComponent {

    @Override
    public void bindViews() {
        // Both layouts must contain tv_title; otherwise findViewById returns null and setText
        // fails.
        TextView tv_title = findViewById(R.id.tv_title);
        if (entity!=null){
            tv_title.setText(entity.getTitle());
        }
    }


    public TitleComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }


    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_hd_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_hd_1;
    }
}
