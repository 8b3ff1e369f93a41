package com.belrazo.cards.component;

import android.content.Context;

import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media shown at 4:3.
 */
public class Ratio4x3Component extends MediaComponent {

    public Ratio4x3Component(Context context, ComponentEntity entity, CardsFactory.CardsFactoryActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        return 4.0 / 3.0;
    }
}
