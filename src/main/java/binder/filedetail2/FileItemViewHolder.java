/*
 * Binds one page to a file-list row: a file-type icon as the preview, a title, the creator and
 * time, and a line naming the file type. Binding goes through onBindItem, which calls the base
 * class and then fills the row from the bound item, unless file info is switched off. Clicks on
 * the preview and on the row both reach one ItemClickListener along with the feed context and the
 * page. The play button instead plays the page stored in its own view tags.
 */
package binder.filedetail2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.binder.files.BinderItemViewHolder;
import app.binder.model.FeedItem;
import app.board.helpers.FileNameUtils;
import app.util.EntityFileUtil;
import app.util.PageHelper;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * Row for one page in a file list. Clicks on the preview image and the play button come back to
 * onClick here, and the row click goes to onItemClick.
 */
public class FileItemViewHolder extends BinderItemViewHolder<PageEntity> {
    private static final String TAG = FileItemViewHolder.class.getSimpleName();

    private ViewGroup fileInfoLayout;
    private ImageView previewImage;
    private TextView titleView;
    private ImageView playButton;
    private RelativeLayout previewContainer;
    private TextView fileInfoText;
    private View separatorLine;

    /**
     * Optional; with none set, row and preview clicks do nothing here.
     */
    private ItemClickListener clickListener;

    /**
     * When false, binding hides the file info block and skips the preview and text updates.
     */
    private boolean showFileInfo = true;

    public interface ItemClickListener {
        void onItemClick(View view, FeedItem binderContext, PageEntity pageEntity);
    }

    public FileItemViewHolder(Context context, View itemView,
                              ItemActionListener actionListener,
                              View.OnClickListener expButtonClickListener) {
        this(context, itemView, actionListener, expButtonClickListener, false);
    }

    public FileItemViewHolder(Context context, View itemView,
                              ItemActionListener actionListener,
                              View.OnClickListener expButtonClickListener,
                              boolean onlyLongPressForContextMenu) {
        // The long-press flag and its negation are both forwarded to the base holder.
        super(context, itemView, actionListener, onlyLongPressForContextMenu, !onlyLongPressForContextMenu);
        fileInfoLayout = (ViewGroup) itemView.findViewById(R.id.layout_file_info);
        previewImage = (ImageView) itemView.findViewById(R.id.iv_pic_src);
        // Hidden until the first bind reveals it. Its clicks, like the play button's, come to
        // onClick.
        previewImage.setVisibility(View.GONE);
        previewImage.setOnClickListener(this);
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        playButton = (ImageView) itemView.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);
        previewContainer = (RelativeLayout) itemView.findViewById(R.id.l_pic_container);
        fileInfoText = (TextView) itemView.findViewById(R.id.tv_file_info);
        separatorLine = itemView.findViewById(R.id.line_layout);
    }

    /**
     * Always shows the static icon for the page's file type, or a default icon when the page or
     * its file is missing. It also hides the play button and clears the container background.
     */
    private void updatePreview(boolean isPlayable) {
        PageEntity noteObject = item;
        previewImage.setVisibility(View.VISIBLE);
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        BinderFile file = noteObject != null ? noteObject.getFile() : null;

        if (file != null) {
            previewImage.setImageResource(FileNameUtils.getFileTypeIcon(file, false));
        } else {
            previewImage.setImageResource(R.drawable.file_type_default);
        }

        previewImage.setTag(R.id.glide_image_view_tag, "");
        if (previewContainer != null) {
            previewContainer.setBackgroundDrawable(null);
        }
    }

    @Override
    public void onBindItem(int pos) {
        // An expanded holder leaves position 0 unbound, skipping even the base bind.
        if (expanded && pos == 0) return;
        super.onBindItem(pos);

        if (showFileInfo) {
            if (fileInfoLayout != null) fileInfoLayout.setVisibility(View.VISIBLE);
            updatePreview(true);
            PageEntity base = item;
            if (base != null) {
                BinderFile file = base.getFile();
                // pageTitle names the type: the file's display title, or a label for the page type
                // when there is no file.
                String pageTitle = null;
                if (file != null) pageTitle = EntityFileUtil.getDisplayTitle(file);
                else pageTitle = PageHelper.getPageTypeLabel(base);
                String title = PageHelper.getDisplayName(base);
                // The page's display name takes priority, and an empty name falls back to
                // pageTitle.
                title = TextUtils.isEmpty(title) ? pageTitle : title;
                titleView.setText(title);

                long createdTime = base.getCreatedTime();
                showNameAndTime(base.getCreator(), createdTime);

                if (!TextUtils.isEmpty(pageTitle)) {
                    // The type is upper-cased, so a type of pdf fills the x_file string with PDF.
                    // An empty type shows Unknown instead.
                    fileInfoText.setText(context.getString(R.string.x_file, pageTitle.toUpperCase()));
                } else {
                    fileInfoText.setText(context.getString(R.string.Unknown));
                }
            } else {
                Log.w(TAG, "onBindViewHolder: no base object!");
            }
        } else {
            if (fileInfoLayout != null) fileInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View itemView, int pos) {
        if (clickListener != null) {
            clickListener.onItemClick(itemView, binderContext, item);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_play_btn) {
            // The page and the image to play into are read from the button's tags. Without a
            // playable page the click is ignored and the button stays visible.
            PageEntity pageEntity = (PageEntity) v.getTag(R.id.tag_key_1);
            ImageView iv_pic_video_play = (ImageView) v.getTag(R.id.tag_key_2);
            if (pageEntity != null && pageEntity.isPlayable()) {
                PageHelper.showPage(pageEntity, iv_pic_video_play);
                v.setVisibility(View.GONE);
            }
        } else if (id == R.id.iv_pic_src) {
            if (clickListener != null) {
                clickListener.onItemClick(v, binderContext, item);
            }
        } else {
            // All other views, including the row, fall through to the base handler.
            super.onClick(v);
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    @Override
    public void setEnabledState(boolean isEnabled) {
        super.setEnabledState(isEnabled);
        //no sub views need change state
    }

    public void setShowFileInfo(boolean showFileInfo) {
        this.showFileInfo = showFileInfo;
    }
}
