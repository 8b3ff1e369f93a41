/*
 * Shows a title and a subtitle next to an image that Glide loads from the entity's image URL. No
 * crop or shape transformation is requested for that image.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

public class ImageSubtitleComponent extends BaseComponent {


    @Override
    public void bindViews() {
        ImageView imageView=findViewById(R.id.image_view);
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_subtitle = findViewById(R.id.tv_subtitle);
        if (entity!=null){
            tv_title.setText(entity.getTitle());
            tv_subtitle.setText(entity.getSubtitle());

            String imageUrl=entity.getImg_url();
            // Glide.with(this) ties the request to the lifecycle of the host holding this view.
            // The image is set asynchronously, after bindViews has returned.
            Glide.with(this)
                    .load(imageUrl)
                    .into(imageView);
        }
    }

    public ImageSubtitleComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_hc_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_hc_1;
    }

}
