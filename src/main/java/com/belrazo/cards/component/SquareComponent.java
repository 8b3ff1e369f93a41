package com.belrazo.cards.component;

import android.content.Context;

import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media shown at 1:1.
 */
public class SquareComponent extends MediaComponent {

    public SquareComponent(Context context, ComponentEntity entity, CardsFactory.CardsFactoryActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        return 1.0;
    }
}
