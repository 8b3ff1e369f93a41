package com.belrazo.cards.component;

import android.content.Context;
import android.view.View;

import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Base for components whose buttons carry a ButtonEntity as their view tag and route clicks to the
 * factory listener.
 */
public abstract class ActionableComponent extends BaseComponent implements View.OnClickListener {

    private CardsFactory.CardsFactoryActionListener listener;

    public ActionableComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled, CardsFactory.CardsFactoryActionListener listener) {
        super(context, entity, layoutType, enabled);
        // bindViews runs inside super(), before this assignment, so listener is still null during
        // binding.
        this.listener = listener;
    }



    @Override
    public void onClick(View v) {
        // A view with no tag does nothing. Any non-null tag must be a ButtonEntity.
        ButtonEntity btnEntity = (ButtonEntity) v.getTag();
        if (btnEntity != null) {
            CardsDef.ButtonType type = btnEntity.getType();
            if (listener != null) {
                Object object = btnEntity.getPayload();
                listener.onActionPerform(type, object);
            }
        }
    }


}
