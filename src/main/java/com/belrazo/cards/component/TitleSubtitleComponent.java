/*
 * Fills a title text view and a subtitle text view from the entity, inside the feed or detail
 * layout that the base class inflates.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

public class TitleSubtitleComponent extends BaseComponent {

    @Override
    public void bindViews() {
        // Both ids must exist in both layouts. The texts are set exactly as given, so a null or
        // empty value leaves that view blank.
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_subtitle = findViewById(R.id.tv_subtitle);
        if (entity!=null){
            tv_title.setText(entity.getTitle());
            tv_subtitle.setText(entity.getSubtitle());
        }
    }


    public TitleSubtitleComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_hb_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_hb_1;
    }
}
