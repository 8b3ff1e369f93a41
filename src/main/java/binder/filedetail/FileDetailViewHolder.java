/*
 * Binds one BinderFile into the file detail layout: a type icon, title, an extension label, and
 * publisher and creation time. When infoVisible is false the whole info section is hidden.
 * Thumbnail and item clicks go to the Listener, and the play button, when tagged with a GIF page,
 * shows that page in the tagged image view.
 */
package binder.filedetail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;

import app.binder.model.FeedItem;
import app.board.helpers.FileNameUtils;
import app.util.EntityFileUtil;
import app.util.PageHelper;
import app.binder.files.BinderItemViewHolder;

import util.StringUtils;

/**
 * The view holder showing the details of a binder file.
 *
 */
public class FileDetailViewHolder extends BinderItemViewHolder<BinderFile> {

    private ViewGroup infoLayout;
    private RelativeLayout picContainer;
    private ImageView picView;
    private ImageView playButton;
    private TextView titleView;
    private TextView fileInfoView;
    private View divider;

    /**
     * Can be null, in which case item and thumbnail clicks do nothing.
     */
    private Listener fileClickListener;

    /**
     * Read on every onBindItem, so it must be set before binding, as createFlowHelper does.
     */
    private boolean infoVisible = true;

    public FileDetailViewHolder(final Context context, View view, ItemActionListener listener, View.OnClickListener clickListener) {
        // Passes initDivider false, so the superclass receives (false, true) for its last two
        // flags.
        this(context, view, listener, clickListener, false);
    }

    public FileDetailViewHolder(Context context, View view, ItemActionListener listener, View.OnClickListener clickListener,
                                boolean initDivider) {
        super(context, view, listener, initDivider, !initDivider);
        infoLayout = view.findViewById(R.id.layout_file_info);
        picView = view.findViewById(R.id.iv_pic_src);
        picView.setOnClickListener(this);
        // Stays hidden until bindThumbnail makes it visible.
        picView.setVisibility(View.GONE);
        titleView = view.findViewById(R.id.tv_title);
        playButton = view.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);
        picContainer = view.findViewById(R.id.l_pic_container);
        fileInfoView = view.findViewById(R.id.tv_file_info);
        divider = view.findViewById(R.id.line_layout);
    }

    public void setListener(Listener listener) {
        this.fileClickListener = listener;
    }

    @Override
    public void setEnabledState(boolean enabled) {
        super.setEnabledState(enabled);
    }

    public void setInfoVisible(boolean visible) {
        infoVisible = visible;
    }

    /**
     * Always shows the file-type icon from FileNameUtils rather than a loaded image, and hides the
     * play button. It also resets the glide tag and clears the container background.
     */
    private void bindThumbnail(boolean enablePlay) {
        BinderFile file = item;
        if (file == null) {
            return;
        }

        if (picView != null) {
            picView.setVisibility(View.VISIBLE);
        }
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        picView.setImageResource(FileNameUtils.getFileIcon(file, false));
        picView.setTag(R.id.glide_image_view_tag, "");
        if (picContainer != null) {
            picContainer.setBackgroundDrawable(null);
        }
    }

    @Override
    public void onBindItem(int position) {
        // When expanded, position 0 is not rebound at all.
        if (expanded && position == 0) {
            return;
        }
        super.onBindItem(position);

        if (infoVisible) {
            if (infoLayout != null) {
                infoLayout.setVisibility(View.VISIBLE);
            }
            bindThumbnail(false);
            BinderFile file = item;
            String title = PageHelper.getDisplayName(file);
            long createTime = file.getCreatedTime();

            PageEntity thumb = file.getFirstPage();
            UserBase publisher = thumb != null ? thumb.getCreator() : null;
            // The publisher is the first page's creator, falling back to the original resource's
            // creator; it can stay null.
            if (publisher == null) {
                ResourceEntity resource = file.getOriginalResource();
                if (resource != null) {
                    publisher = resource.getCreator();
                }
            }
            titleView.setText(title);
            String ext = EntityFileUtil.getFileExtension(item);
            if (!StringUtils.isEmpty(ext)) {
                fileInfoView.setVisibility(View.VISIBLE);
                // The extension is upper-cased into the x_file text, for example "pdf" becomes
                // "PDF". An empty extension shows the Unknown string, and the label is visible in
                // both cases.
                fileInfoView.setText(context.getString(R.string.x_file, ext.toUpperCase()));
            } else {
                fileInfoView.setVisibility(View.VISIBLE);
                fileInfoView.setText(context.getString(R.string.Unknown));
            }

            showNameAndTime(publisher, createTime);
        } else {
            if (infoLayout != null) {
                infoLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (fileClickListener != null) {
            fileClickListener.onFileItemClicked(view, binderContext, item);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_play_btn) {
            // The page and target image view come from view tags; only a GIF page is shown, and
            // then the play button hides itself.
            PageEntity page = (PageEntity) view.getTag(R.id.tag_key_1);
            ImageView imageView = (ImageView) view.getTag(R.id.tag_key_2);
            if (page != null && page.isGif()) {
                PageHelper.showPage(page, imageView);
                view.setVisibility(View.GONE);
            }
        } else if (id == R.id.iv_pic_src) {
            if (fileClickListener != null) {
                fileClickListener.onFileItemClicked(view, binderContext, item);
            }
        } else {
            super.onClick(view);
        }
    }

    /**
     * Receives file clicks with the holder's feed context.
     */
    public interface Listener {
        public void onFileItemClicked(View view, FeedItem feedItem, BinderFile file);
    }
}
