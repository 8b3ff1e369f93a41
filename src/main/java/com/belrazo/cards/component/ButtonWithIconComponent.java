package com.belrazo.cards.component;

import android.content.Context;
import android.view.ViewGroup;

import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * One button with an icon.
 */
public class ButtonWithIconComponent extends ActionableComponent {

    public ButtonWithIconComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled, CardsFactory.CardsFactoryActionListener listener) {
        super(context, entity, layoutType, enabled, listener);
    }

    @Override
    void bindViews() {
        bindButtons((ViewGroup) findViewById(R.id.layout_buttons), 1);
    }

    @Override
    int getDetailLayoutId() {
        return R.layout.layout_ag_1_d;
    }

    @Override
    int getFeedLayoutId() {
        return R.layout.layout_ag_1;
    }
}
