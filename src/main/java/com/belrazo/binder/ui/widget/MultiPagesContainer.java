package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.binder.model.entity.BinderPage;

import java.util.List;


/**
 * Row of page thumbnails; a tap on one reports that page to the preview listener.
 */
public class MultiPagesContainer extends LinearLayout {

    /**
     * Told which page thumbnail was tapped.
     */
    public interface PreviewListener {
        void onPreviewClick(BinderPage page);

        /** A page was shown in or taken out of the preview. */
        default void onPreviewChanged(BinderPage page, boolean previewed) {
        }
    }

    private PreviewListener listener;

    public MultiPagesContainer(Context context) {
        this(context, null);
    }

    public MultiPagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnPreviewClickListener(PreviewListener listener) {
        this.listener = listener;
    }

    public void setListItems(List<BinderPage> pages) {
        removeAllViews();
        if (pages == null) {
            return;
        }
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        for (final BinderPage page : pages) {
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMarginEnd(size / 8);
            thumb.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPreviewClick(page);
                }
            });
            addView(thumb, lp);
        }
    }
}
