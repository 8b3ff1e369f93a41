/*
 * Draws one page cell in the rearrange grid and turns taps into selection changes. bindPage
 * records the page, paints the selected or plain border for its position, loads the thumbnail and
 * shows the 1-based page number. onClick asks FileSelection to toggle the selection, repaints the
 * border and reports to the PageActionListener. When the toggle does not apply, it falls back to
 * reporting a plain page click.
 */
package app.rearrange;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.mepsdk.R;

import core.AppContext;
import app.util.AvatarImageLoader;
import app.fileinfo.BaseFileHolder;
import app.fileinfo.ItemAdapter;

public class RearrangeViewHolder extends BaseFileHolder implements View.OnClickListener {
    private static final String TAG = RearrangeViewHolder.class.getSimpleName();

    private static ColorFilter overlayFilter = new LightingColorFilter(0xFF000000, Color.parseColor("#A01F2126"));
    private final TextView pageNumView;
    public final ImageView thumbView;
    private BinderPage file;
    private RearrangeAdapter.PageActionListener listener;
    private View thumbLayout;
    private final RelativeLayout borderLayout;

    /**
     * Used by RearrangeAdapter; chains to the fuller constructors with overlay off and border on.
     */
    public RearrangeViewHolder(View view, ItemAdapter itemAdapter, RearrangeAdapter.PageActionListener listener, View.OnCreateContextMenuListener menuListener) {
        this(view, itemAdapter, false, listener);
    }

    public RearrangeViewHolder(View view, ItemAdapter itemAdapter, boolean withOverlay, RearrangeAdapter.PageActionListener listener) {
        this(view, itemAdapter, withOverlay, true, listener);
    }

    /**
     * The whole cell is the click target. Any of the views looked up here may be missing from a
     * layout, which is why later code checks each one for null.
     */
    public RearrangeViewHolder(View view, ItemAdapter itemAdapter, boolean withOverlay, boolean withBorder, RearrangeAdapter.PageActionListener listener) {
        super(view, itemAdapter);
        this.listener = listener;
        view.setOnClickListener(this);
        pageNumView = view.findViewById(R.id.file_page_nums);
        thumbView = view.findViewById(R.id.iv_thumbnail);
        thumbLayout = view.findViewById(R.id.layout_thumbnail);
        borderLayout = (RelativeLayout) view.findViewById(R.id.file_layout);
    }

    /**
     * Both branches fit the image centred and paint the preview background. The only special case
     * is a page of type 60 with no thumbnail, which shows a fixed drawable instead of loading an
     * image.
     */
    private void loadThumbnail(ImageView imageView, boolean overlay) {
        if (file.getPageType() != 0) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (file.getPageType() == 60 && !file.hasThumbnail()) {
                imageView.setTag(R.id.glide_image_view_tag, null);
                imageView.setImageResource(R.drawable.file_type_url_large);
            } else {
                AvatarImageLoader.loadPageThumbnailDefault(file, imageView);
            }
            if (thumbLayout != null) {
                thumbLayout.setBackgroundColor(AppContext.getColor(R.color.file_preview_bg_color));
            }
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            AvatarImageLoader.loadPageThumbnailDefault(file, imageView);
            if (thumbLayout != null) {
                thumbLayout.setBackgroundColor(AppContext.getColor(R.color.file_preview_bg_color));
            }
        }
    }

    public void bindPage(BinderPage param, int page) {
        this.file = param;
        // Selection is looked up by position, matching how the adapter tracks it.
        boolean selected = FileSelection.isSelected(page, 0L);
        if (borderLayout != null) {
            borderLayout.setBackgroundResource(selected ? R.drawable.file_item_border_selected : R.drawable.item_border);
        }

        if (thumbView != null) {
            this.loadThumbnail(thumbView, false);
        }
        if (pageNumView != null) {
            // Positions are zero-based, so position 0 is labelled "1".
            pageNumView.setText(String.valueOf(page + 1));
        }
    }

    @Override
    public void onClick(View view) {
        // Taps before any page is bound are ignored.
        if (this.file == null) {
            return;
        }
        // When the toggle succeeds, the border shows the new checked state and the listener is
        // told; otherwise the tap is reported as a plain page click.
        if (FileSelection.toggleSelection(this)) {
            if (borderLayout != null) {
                borderLayout.setBackgroundResource(isChecked() ? R.drawable.file_item_border_selected : R.drawable.item_border);
            }

            // selection changed
            if (listener != null) {
                listener.onPageSelectionChanged(itemView, this.getLayoutPosition(), getItemId(), isChecked());
            }
            return;
        }
        // single selection
        if (listener != null) {
            listener.onPageClick(itemView, this.getLayoutPosition(), getItemId());
        }
    }
}
