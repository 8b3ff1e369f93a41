/*
 * Shows a title beside an image that Glide loads from the entity's URL and always crops to a
 * circle. No shape field is consulted.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public class ImageTitleComponent extends BaseComponent {


    @Override
    public void bindViews() {
        ImageView imageView=findViewById(R.id.image_view);
        TextView tv_title = findViewById(R.id.tv_title);

        if (entity!=null){
            tv_title.setText(entity.getTitle());
            String imageUrl=entity.getImg_url();
            // circleCropTransform supplies options that center the image and clip it to a circle.
            // They are applied the same way on every bind.
            BaseRequestOptions<?> imageOptionsBase=RequestOptions.circleCropTransform();
            // The load is asynchronous, so the image view can stay empty for a moment after the
            // title is already set.
            Glide.with(this)
                    .load(imageUrl)
                    .apply(imageOptionsBase)
                    .into(imageView);
        }
    }

    public ImageTitleComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_he_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_he_1;
    }
}
