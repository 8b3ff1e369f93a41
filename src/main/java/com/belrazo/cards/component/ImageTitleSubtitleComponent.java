/*
 * Shows a title, a subtitle and an image, and picks the image transformation from the entity's
 * image shape before handing the load to Glide. The shape decides only the transformation; the URL
 * and the target view are the same in both cases.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public class ImageTitleSubtitleComponent extends BaseComponent {

    @Override
    public void bindViews() {
        ImageView imageView=findViewById(R.id.image_view);
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_subtitle = findViewById(R.id.tv_subtitle);
        if (entity!=null){
            tv_title.setText(entity.getTitle());
            tv_subtitle.setText(entity.getSubtitle());

            // The URL goes to Glide unchanged; nothing here checks or rewrites it.
            String imageUrl=entity.getImg_url();

            BaseRequestOptions<?> imageOptionsBase;
            // round uses the options from RequestOptions.circleCropTransform(). Every other shape, including null, gets new
            // RequestOptions with centerCrop() applied.
            if (entity.getImg_shape()== CardsDef.ImageShape.round){
                imageOptionsBase=RequestOptions.circleCropTransform();
            }else{
                RequestOptions imageOptions=new RequestOptions();
                imageOptions.centerCrop();
                imageOptionsBase=imageOptions;
            }

            // The options chosen above apply only to this request. The image view is filled
            // asynchronously once Glide has loaded and transformed the image.
            Glide.with(this)
                    .load(imageUrl)
                    .apply(imageOptionsBase)
                    .into(imageView);
        }
    }

    public ImageTitleSubtitleComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_ha_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_ha_1;
    }



}
