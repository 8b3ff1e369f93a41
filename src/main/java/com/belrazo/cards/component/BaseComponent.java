/*
 * Base for card components that inflate one of two layouts into themselves and then fill it from a
 * ComponentEntity. The constructor stores the entity, the layout type and the enabled flag, then
 * inflates. A layoutType of "feed" picks the feed layout, and any other value, null included,
 * picks the detail layout. The subclass's bindViews then runs, and if the component is disabled,
 * every leaf view is dimmed.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.cards.widget.ColorTextView;

public abstract class BaseComponent extends RelativeLayout {


    public ComponentEntity entity;

    public String layoutType;

    public boolean enabled;


    public BaseComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context);
        this.entity=entity;
        this.layoutType=layoutType;
        this.enabled=enabled;
        // bindViews runs inside this constructor, before any subclass field initializer or
        // constructor body. Subclass code there may only use the three base fields set above.
        inflateLayout(context);
    }


    private void inflateLayout(Context context){
        // A null entity leaves the component empty: no layout is inflated, bindViews is not called
        // and nothing is dimmed.
        if (entity==null){
            return;
        }
        int layoutId;
        if (TextUtils.equals(layoutType,"feed")){
            layoutId=getFeedLayoutId();
        }else{
            layoutId=getDetailLayoutId();
        }
        LayoutInflater.from(context).inflate(layoutId,this,true);

        bindViews();

        if (!enabled){
           setViewUnable(this);
        }

    }

    /**
     * Walks the tree depth-first and changes only leaf views. The first matching branch wins, so a
     * ColorTextView is faded to 25% alpha rather than recolored. Views of any other type are left
     * unchanged.
     */
    private void setViewUnable(View view){
        if (view instanceof ViewGroup){
            ViewGroup viewGroup=(ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView=viewGroup.getChildAt(i);
                setViewUnable(childView);
            }

        }else if (view instanceof ColorTextView){
            ColorTextView colorTextView=(ColorTextView)view;
            colorTextView.setAlpha(0.25f);
        }else if (view instanceof TextView){
            TextView textView=(TextView)view;
            textView.setTextColor(MaterialColors.getColor(textView,R.attr.colorOnDisabled));
        }else if (view instanceof ImageView){
            ImageView imageView=(ImageView)view;
            imageView.setAlpha(0.25f);
        }
    }


    abstract void bindViews();

    abstract int getDetailLayoutId();

    abstract int getFeedLayoutId();


}
