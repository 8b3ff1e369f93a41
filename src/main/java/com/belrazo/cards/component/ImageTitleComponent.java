package com.belrazo.cards.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;
import y.a;
import y.h_2;

/**
 * Image and title row. Unlike ImageTitleSubtitleComponent, it ignores img_shape.
 */
public class ImageTitleComponent extends BaseComponent {


    @Override
    public void bindViews() {
        ImageView imageView=findViewById(R.id.image_view);
        TextView tv_title = findViewById(R.id.tv_title);

        if (entity!=null){
            tv_title.setText(entity.getTitle());
            String imageUrl=entity.getImg_url();
            // Always the x0() options, whatever img_shape holds.
            a imageOptionsBase=h_2.x0();
            Glide.with(this)
                    .load(imageUrl)
                    .b(imageOptionsBase)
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
