package com.belrazo.cards.component;

import android.content.Context;

import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media shown at 3:4.
 */
public class Ratio3x4Component extends MediaComponent {

    public Ratio3x4Component(Context context, ComponentEntity entity, CardsFactory.CardsFactoryActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        return 3.0 / 4.0;
    }
}
