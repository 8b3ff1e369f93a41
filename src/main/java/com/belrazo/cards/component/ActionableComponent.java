/*
 * Turns a card's button entities into clickable text views and passes each click on to a factory
 * action listener as the button's type and payload. bindButtons tags every view it creates with
 * its ButtonEntity and registers this component as the click handler. onClick later reads that tag
 * back, so the tag is the only link between a view and its action. Layout inflation and disabled
 * styling come from the base class.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.view.View;

import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ButtonEntity;
import com.belrazo.cards.entity.ComponentEntity;

public abstract class ActionableComponent extends BaseComponent implements View.OnClickListener {

    /**
     * Read when a click happens, not when the buttons are built. The base constructor may build
     * views before this field is assigned, and clicks still reach the listener. If the field is
     * null, every click is dropped.
     */
    private CardsFactory.CardsFactoryActionListener listener;

    public ActionableComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled, CardsFactory.CardsFactoryActionListener listener) {
        super(context, entity, layoutType, enabled);
        this.listener = listener;
    }



    @Override
    public void onClick(View v) {
        // Every view wired to this handler must carry either no tag or a ButtonEntity tag. Any
        // other tag type makes the cast throw ClassCastException.
        ButtonEntity btnEntity = (ButtonEntity) v.getTag();
        if (btnEntity != null) {
            CardsDef.ButtonType type = btnEntity.getType();
            if (listener != null) {
                String object = btnEntity.getPayload();
                listener.onActionPerform(type, object);
            }
        }
    }



    /**
     * Adds one button per ButtonEntity (at most max) to the container; each carries its entity
     * as tag and reports clicks through onClick.
     */
    protected void bindButtons(android.view.ViewGroup container, int max) {
        if (container == null || entity == null || entity.getButtons() == null) {
            return;
        }
        // Clearing the container first keeps repeated calls from stacking up rows.
        container.removeAllViews();
        // A row of up to three buttons sharing the width; longer lists go one per line.
        android.widget.LinearLayout row = new android.widget.LinearLayout(getContext());
        row.setOrientation(max <= 3 ? android.widget.LinearLayout.HORIZONTAL : android.widget.LinearLayout.VERTICAL);
        container.addView(row, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        int count = 0;
        for (ButtonEntity button : entity.getButtons()) {
            // Null entries are skipped and don't count toward max. For example, max 2 with [A,
            // null, B, C] shows A and B.
            if (button == null || count >= max) {
                continue;
            }
            android.widget.TextView view = new android.widget.TextView(getContext());
            view.setText(button.getTitle());
            view.setGravity(android.view.Gravity.CENTER);
            // 8dp in pixels, for example 16 px at density 2.0.
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setTag(button);
            view.setEnabled(enabled);
            view.setOnClickListener(this);
            if (max <= 3) {
                // Zero width with weight 1 splits the row evenly between the buttons.
                row.addView(view, new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            } else {
                row.addView(view);
            }
            count++;
        }
    }
}
