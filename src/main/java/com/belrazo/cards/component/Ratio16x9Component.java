package com.belrazo.cards.component;

import android.content.Context;

import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media shown at 16:9.
 */
public class Ratio16x9Component extends MediaComponent {

    public Ratio16x9Component(Context context, ComponentEntity entity, CardsFactory.CardsFactoryActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        return 16.0 / 9.0;
    }
}
