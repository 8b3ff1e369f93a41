package com.belrazo.cards.component;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * The suggested quick replies of a card, one chip per button title.
 */
public class QuickRepliesView extends BaseComponent {

    public QuickRepliesView(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    void bindViews() {
        ViewGroup container = findViewById(R.id.layout_buttons);
        if (container == null || entity.getButtons() == null) {
            return;
        }
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        android.widget.LinearLayout row = new android.widget.LinearLayout(getContext());
        container.addView(row);
        for (ButtonEntity button : entity.getButtons()) {
            if (button == null) {
                continue;
            }
            TextView chip = new TextView(getContext());
            chip.setText(button.getTitle());
            chip.setPadding(pad, pad / 2, pad, pad / 2);
            row.addView(chip);
        }
    }

    @Override
    int getDetailLayoutId() {
        return R.layout.layout_aq_1_d;
    }

    @Override
    int getFeedLayoutId() {
        return R.layout.layout_aq_1;
    }
}
