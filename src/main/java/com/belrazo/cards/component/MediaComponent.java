/*
 * Builds a card's media area from a ComponentEntity and holds it at an aspect ratio chosen by the
 * subclass. The constructor stores the entity and the listener, then acts on the media type. It
 * inflates an image or video layout and loads it through Glide, or hands a file image view to the
 * listener, or adds a view from GraphViewFactory; map media adds nothing. onMeasure then forces
 * the size to match getRatio(), taken as width divided by height, whenever that ratio is positive.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.color.MaterialColors;
import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;


public abstract class MediaComponent extends RelativeLayout {


    private ComponentEntity entity;

    /**
     * May be null. In that case video play clicks do nothing and file media leaves its image view
     * empty.
     */
    private CardsFactory.CardsFactoryActionListener listener;

    public MediaComponent(Context context, ComponentEntity entity, CardsFactory.CardsFactoryActionListener listener) {
        super(context);
        this.entity=entity;
        this.listener=listener;
        // entity must be non-null, because setupMedia reads its type at once.
        setupMedia(context);
    }


    private void setupMedia(Context context){
        // The primary theme color shows behind media that has not loaded yet or does not cover the
        // whole view. It is transparent if the theme lacks colorPrimary.
        setBackgroundColor(MaterialColors.getColor(context,R.attr.colorPrimary,Color.TRANSPARENT));

        if (entity.getType()== CardsDef.MediaType.img_url){
            LayoutInflater.from(context).inflate(R.layout.layout_media_image,this,true);
            ImageView imageView=findViewById(R.id.image_view);
            Glide.with(MediaComponent.this)
                    .load(entity.getUrl())
                    .into(imageView);

        }else if (entity.getType()== CardsDef.MediaType.video_url){
            LayoutInflater.from(context).inflate(R.layout.layout_media_video,this,true);
            ImageView imageView=findViewById(R.id.image_view);
            View video_play_button=findViewById(R.id.iv_video_play);
            // The click reports the clicked view and the same URL that supplies the preview image,
            // and leaves playback to the listener.
            video_play_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!=null){
                        listener.onVideoPlayButtonClick(v,entity.getUrl());
                    }
                }
            });
            // The video URL itself is given to Glide to produce the preview image.
            Glide.with(MediaComponent.this)
                    .load(entity.getUrl())
                    .into(imageView);
        }else if (entity.getType()== CardsDef.MediaType.file){
            LayoutInflater.from(context).inflate(R.layout.layout_media_image, this, true);
            ImageView imageView = findViewById(R.id.image_view);
            if (listener != null) {
                // File media is not loaded here. The listener receives the image view and the file
                // id and fills the view itself.
                listener.setFileImageView(imageView,entity.getFile_id());
            }
        }else if (entity.getType()== CardsDef.MediaType.map){
            // map media has no view of its own
        }else if (entity.getType()== CardsDef.MediaType.graph){
            GraphViewFactory graphViewFactory=new GraphViewFactory();
            View graphView=graphViewFactory.createView(context,entity);
            // The graph view fills the whole media area in both directions.
            RecyclerView.LayoutParams layoutParams=new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.MATCH_PARENT);
            graphView.setLayoutParams(layoutParams);
            addView(graphView);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ratio of 0 or less turns the aspect lock off and measures normally.
        if (getRatio() > 0.0D) {
            int measureSpecWidth1 = MeasureSpec.getMode(widthMeasureSpec);
            int measureSpecHeight1 = MeasureSpec.getMode(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int width = widthSize - this.getPaddingLeft() - this.getPaddingRight();
            int height = heightSize - this.getPaddingBottom() - this.getPaddingTop();
            // An exact width takes priority and the height follows from it. For example, width 400
            // with ratio 2.0 gives 400 / 2.0 + 0.5 = 200.5, truncated to 200; adding 0.5 rounds to
            // the nearest pixel.
            if (measureSpecWidth1 == MeasureSpec.EXACTLY) {
                height = (int)((double)width / this.getRatio() + 0.5D);
            } else if (measureSpecHeight1 == MeasureSpec.EXACTLY) {
                width = (int)((double)height * this.getRatio() + 0.5D);
            }

            // Both sizes are passed on as EXACTLY specs, so the children see the locked size.
            int measureSpecWidth2 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int measureSpecHeight2 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            super.onMeasure(measureSpecWidth2, measureSpecHeight2);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }


    /**
     * Width divided by height. Return 0 or less to keep the parent's measure specs unchanged.
     */
    public abstract double getRatio();




}
