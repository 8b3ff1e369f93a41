package members;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.binder.model.BoardUser;
import app.binder.model.PinItem;

import app.callback.ProfileInteractorImpl;

import app.util.AvatarImageLoader;
import app.util.DateTimeUtils;
import app.util.EntityFileUtil;
import app.util.LinkPreviewUtils;
import app.util.PageHelper;
import util.UserNames;

import app.deeplink.LinkifyHelper;

import app.board.helpers.FileNameUtils;

import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.BaseRequestOptions;

import core.AppContext;

import util.StringUtils;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import com.bumptech.glide.load.Key;

import com.bumptech.glide.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Optional, and null until setOnItemClickListener is called; every click path checks it for
     * null before calling it.
     */
    private OnItemClickListener itemClickListener;
    private int selectedPosition;
    private PinItem selectedItem;
    /**
     * Created on the thread that builds the adapter and used only to queue delayed preview
     * re-checks, each posted with its view holder as the token so they can be cancelled per row or
     * all at once.
     */
    private Handler handler = new Handler();

    /**
     * Kept sorted by the comparator after every change, so adapter positions match newest-first
     * order.
     */
    private List<PinItem> items = new ArrayList<>();

    /**
     * Compares arguments in reverse to sort descending by creation time: items created at 100 and
     * 200 sort as 200, then 100.
     */
    private Comparator<PinItem> itemComparator = new Comparator<PinItem>() {
        @Override
        public int compare(PinItem arg0, PinItem arg1) {
            return Long.compare(arg1.getCreatedTime(), arg0.getCreatedTime());
        }
    };

    /**
     * Redraws the current rows without changing the list. Pending preview re-checks are dropped
     * first, because every row is about to be re-bound anyway.
     */
    public void refreshItems(Collection<PinItem> items) {
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * Appends, then re-sorts the whole list. The list does not skip duplicates, so adding an item
     * that is already present shows it twice.
     */
    public void addItems(Collection<PinItem> items) {
        this.items.addAll(items);
        Collections.sort(this.items, itemComparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * removeAll drops every element equal to any of the given items, so it depends on how PinItem
     * defines equals.
     */
    public void removeItems(Collection<PinItem> items) {
        this.items.removeAll(items);
        Collections.sort(this.items, itemComparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list with a sorted copy of the given items; an empty list leaves the
     * adapter with zero rows.
     */
    public void setItems(List<PinItem> items) {
        this.items.clear();
        this.items.addAll(items);
        Collections.sort(this.items, itemComparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pin_item_message_layout, parent, false);
            return new CommentViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pin_item_file_todo_layout, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts below rely on getItemViewType giving comments the CommentViewHolder and every
        // other type the ItemViewHolder.
        PinItem item = items.get(position);
        String type = item.getBaseObjectType();
        if ("comment".equals(type)) {
            bindCommentItem((CommentViewHolder) holder, item);
        } else if ("file".equals(type)) {
            bindFileItem((ItemViewHolder) holder, item);
        } else if ("signature".equals(type)) {
            bindSignatureItem((ItemViewHolder) holder, item);
        } else if ("todo".equals(type)) {
            bindTodoItem((ItemViewHolder) holder, item);
        } else if ("transaction".equals(type)) {
            bindTransactionItem((ItemViewHolder) holder, item);
        }

        // Listeners are set again on every bind so that a recycled row points at its current item.
        // The position is read when the press happens, not when the row is bound.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongPress(item, holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            }
        });
    }

    /**
     * Returning false leaves the long press unconsumed, so Android goes on to show the context
     * menu that PinFragment registers on the list. In that case the item is recorded first so the
     * menu acts on it. Returning true swallows the press, so no menu appears. The menu is offered
     * when the binder's pin editor type is 0, or when the current binder info does not allow
     * editing pins.
     */
    private boolean handleLongPress(PinItem item, int position) {
        int pinEditorType = new Binder2(item.getObjectId()).getPinEditorType();
        if (pinEditorType == 0 || !ProfileInteractorImpl.getInstance().getBinderInfo().canEditPins()) {
            setSelectedPosition(position);
            selectedItem = item;
        } else {
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onCreateViewHolder and onBindViewHolder. Only the "comment" type maps to
        // 1, and every other string, including unknown ones, maps to 2.
        if ("comment".equals(items.get(position).getBaseObjectType())) {
            return 1;
        } else {
            return 2;
        }
    }

    private void bindCommentItem(CommentViewHolder holder, PinItem item) {
        // The message is an entity handle built from the pinned item's ids. The actor, time and
        // text below are read through it rather than from the PinItem.
        BinderMessage message = new BinderMessage();
        message.setId(item.getBaseObject());
        message.setObjectId(item.getObjectId());
        BoardUser user = message.getActor();

        holder.titleView.setText(UserNames.getNameOrEmail(user));
        holder.timeView.setText(DateTimeUtils.formatDateOrTime(message.getCreatedTime()));
        CoverHelper.showUserCover(holder.coverView, user, false);
        holder.contentView.setText(message.getText());
        LinkifyHelper.linkifyEmailsAndUrls(holder.contentView);
        // The message text gets its own click and long-press handlers that match the row's, so
        // presses on the linkified text behave like presses on the row.
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item);
                }
            }
        });

        holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongPress(item, holder.getAdapterPosition());
            }
        });

        bindUrlPreview(holder, message, item);
    }

    /**
     * Shows the preview in the state returned by getLinkPreviewState. When parsing returns null,
     * the preview area is hidden.
     */
    private void bindUrlPreview(CommentViewHolder holder, BinderMessage message, PinItem item) {
        // Cancels any re-check still queued for this holder, so a recycled row never gets a late
        // re-bind meant for the message it showed before.
        handler.removeCallbacksAndMessages(holder);
        int style = LinkPreviewUtils.getLinkPreviewState(message);
        // state 4: no preview is shown
        if (style == 4) {
            holder.urlLayout.setVisibility(View.GONE);
        } else {
            LinkPreviewUtils.LinkPreview preview = LinkPreviewUtils.parseLinkPreview(message);
            if (preview != null) {
                holder.urlLayout.setVisibility(View.VISIBLE);
                holder.urlLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A preview URL that cannot be parsed is only logged, and nothing
                            // opens.
                            DimenUtil.openUrl(AppContext.getContext(), new URL(preview.getUrl()));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                });
                holder.urlLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Uses the same rule as the row's long press, so a press on the preview
                        // card can also open the context menu.
                        if (handleLongPress(item, holder.getAdapterPosition())) {
                            return true;
                        }
                        return false;
                    }
                });

                // state 1: still loading, checked again after a delay
                if (style == 1) {
                    holder.loadStatusLayout.setVisibility(View.VISIBLE);
                    holder.normalStatusLayout.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.invalidIcon.setVisibility(View.GONE);
                    holder.loadStatusText.setText(LinkPreviewUtils.getHostName(preview.getUrl()));
                    holder.loadStatusText.setTextColor(MaterialColors.getColor(holder.normalStatusImage, R.attr.colorOnSurfaceVariant));
                    // The re-check runs the whole method again ten seconds after this bind: bound
                    // at uptime 5000 ms, it runs at 15000 ms. It keeps re-posting itself while the
                    // state stays 1, until the state changes or the token is cleared.
                    handler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            bindUrlPreview(holder, message, item);
                        }
                    }, holder, SystemClock.uptimeMillis() + 10000);
                // state 2: the preview is invalid
                } else if (style == 2) {
                    holder.loadStatusLayout.setVisibility(View.VISIBLE);
                    holder.normalStatusLayout.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.invalidIcon.setVisibility(View.VISIBLE);
                    holder.loadStatusText.setText(LinkPreviewUtils.getHostName(preview.getUrl()));
                    // In the invalid state the host name is shown in black, while the loading
                    // state uses the theme's on-surface-variant color.
                    holder.loadStatusText.setTextColor(AppContext.getColor(R.color.color_black));
                } else {
                    holder.loadStatusLayout.setVisibility(View.GONE);
                    holder.normalStatusLayout.setVisibility(View.VISIBLE);

                    if (holder.normalStatusTitle != null) {
                        holder.normalStatusTitle.setText(preview.getTitle());
                    }

                    if (holder.normalStatusSubtitle != null) {
                        holder.normalStatusSubtitle.setText(preview.getSubtitle());
                    }

                    // With no image URL, the image view is hidden and the no-image view is shown;
                    // otherwise a rounded image is loaded with a 2dp corner radius.
                    if (TextUtils.isEmpty(preview.getImage())) {
                        holder.normalStatusImage.setVisibility(View.GONE);
                        holder.noImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.normalStatusImage.setVisibility(View.VISIBLE);
                        holder.noImage.setVisibility(View.GONE);

                        if (holder.normalStatusImage != null) {
                            AvatarImageLoader.loadRoundedImage(preview.getImage(), holder.normalStatusImage, AppContext.getDimensionPixelSize(R.dimen.dimen_2));
                        }
                    }
                }

                // Dark-mode colors are applied only on API 29 and above. The cast requires the
                // preview layout's background to be a GradientDrawable, and recoloring it changes
                // that drawable in place.
                if (UiUtils.isDarkMode(AppContext.getContext()) && Build.VERSION.SDK_INT >= 29) {
                    GradientDrawable gradientDrawable = (GradientDrawable) holder.urlLayout.getBackground();
                    gradientDrawable.setColor(AppContext.getColor(R.color.url_preview_dark_bg));
                    holder.urlLayout.setBackground(gradientDrawable);
                    holder.urlLayout.setBackground(gradientDrawable);
                    holder.normalStatusTitle.setTextColor(Color.WHITE);
                    holder.normalStatusSubtitle.setTextColor(Color.WHITE);
                    holder.loadStatusText.setTextColor(Color.WHITE);
                    holder.noImage.setColorFilter(AppContext.getColor(R.color.url_preview_icon_invalid));
                    holder.invalidIcon.setColorFilter(AppContext.getColor(R.color.url_preview_icon_invalid));
                }
            } else {
                holder.urlLayout.setVisibility(View.GONE);
            }
        }
    }

    private void bindFileItem(ItemViewHolder holder, PinItem item) {
        // The file entity is built from the item's ids, and its name, creator and first page drive
        // the row.
        BinderFile file = new BinderFile();
        file.setId(item.getBaseObject());
        file.setObjectId(item.getObjectId());
        BoardUser user = file.getCreator();

        holder.titleView.setText(file.getName());
        holder.contentView.setText(UserNames.getNameOrEmail(user) + " \u2022 " + DateTimeUtils.formatDateOrTime(file.getCreatedTime()));
        // Picks one of three icon paths from the first page. If it has no thumbnail URL and
        // download state 0, a page drawable is generated and shown directly. If its properties are
        // still pending and it has no thumbnail, a thumbnail fetch is started. Otherwise the
        // stored thumbnail URL is loaded.
        if (file.getFirstPage() != null && StringUtils.isEmpty(file.getFirstPage().getThumbnailUrl())
                && file.getFirstPage().getDownloadState() == 0) {

            BaseRequestOptions<RequestOptions> options = new RequestOptions();
            Drawable placeholderDrawable = PageHelper.createPageDrawable(file.getFirstPage());
            options.placeholder(placeholderDrawable).error(placeholderDrawable).transform(new RoundedCornersTransformation(AppContext.getDimensionPixelSize(R.dimen.dimen_4)));
            // The generated drawable is both the image loaded and its placeholder and error image,
            // so the row shows it whether or not the load succeeds.
            Glide.with(holder.iconView).load(placeholderDrawable).apply(options).skipMemoryCache(false).into(holder.iconView);
        } else if (file.getFirstPage() != null && file.getFirstPage().isPropertiesPending() && StringUtils.isEmpty(file.getFirstPage().getThumbnailUrl())) {
            file.getFirstPage().fetchThumbnail(new EntityBase.PropertyListener() {
                @Override
                public void onString2Changed(String property, String value) {
                    // The fetch finishes later. By then the holder may show another row or none,
                    // so the thumbnail is loaded only if the holder is still attached at a valid
                    // position and that position still holds this exact item.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && pos < items.size() && items.get(pos) == item) {
                        loadThumbnail(holder.iconView, file);
                    }
                }

                @Override
                public void onLongChanged(String s, long l, long l1) {

                }

                @Override
                public void onIntChanged(String s, int i, String s1) {

                }
            });
        } else {
            loadThumbnail(holder.iconView, file);
        }
    }

    private void bindSignatureItem(ItemViewHolder holder, PinItem item) {
        SignatureFile file = new SignatureFile();
        file.setId(item.getBaseObject());
        file.setObjectId(item.getObjectId());
        BoardUser user = file.getCreator();

        holder.titleView.setText(file.getName());
        holder.contentView.setText(UserNames.getNameOrEmail(user) + " \u2022 " + DateTimeUtils.formatDateOrTime(file.getCreatedTime()));
        holder.iconView.setImageResource(R.drawable.ic_action_type_esign);
    }

    private void bindTodoItem(ItemViewHolder holder, PinItem item) {
        TaskEntity taskEntity = new TaskEntity();
        taskEntity.setId(item.getBaseObject());
        taskEntity.setObjectId(item.getObjectId());
        BoardUser user = taskEntity.getCreator();

        holder.titleView.setText(taskEntity.getName());
        holder.contentView.setText(UserNames.getNameOrEmail(user) + " \u2022 " + DateTimeUtils.formatDateOrTime(taskEntity.getCreatedTime()));
        holder.iconView.setImageResource(R.drawable.ic_action_type_to_do);
    }

    /**
     * Transaction rows use the transaction title. The icon is chosen by the numeric transaction
     * type, as below.
     */
    private void bindTransactionItem(ItemViewHolder holder, PinItem item) {
        BinderTransaction transaction = new BinderTransaction();
        transaction.setId(item.getBaseObject());
        transaction.setObjectId(item.getObjectId());
        BoardUser user = transaction.getCreator();

        holder.titleView.setText(transaction.getTitle());
        holder.contentView.setText(UserNames.getNameOrEmail(user) + " \u2022 " + DateTimeUtils.formatDateOrTime(transaction.getCreatedTime()));

        // set icon imageview
        if (transaction.getType() == 10) {
            holder.iconView.setImageResource(R.drawable.ic_notifications_approval);
        } else if (transaction.getType() == 20) {
            holder.iconView.setImageResource(R.drawable.ic_notifications_acknowledgement);
        } else if (transaction.getType() == 30) {
            holder.iconView.setImageResource(R.drawable.ic_notifications_file_request);
        } else {
            // Any type other than 10, 20 or 30 gets the generic pinned-transaction icon.
            holder.iconView.setImageResource(R.drawable.ic_pin_transaction_item);
        }
    }

    private void loadThumbnail(ImageView imageView, BinderFile file) {
        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        // The icon for the file's extension serves as both placeholder and error image, so a
        // failed or slow thumbnail load still shows the file kind. Thumbnails are center-cropped
        // and given 4dp rounded corners.
        options.placeholder(EntityFileUtil.getFileIcon(FileNameUtils.getFileExtension(file))).error(EntityFileUtil.getFileIcon(FileNameUtils.getFileExtension(file))).transform(new RoundedCornersTransformation(AppContext.getDimensionPixelSize(R.dimen.dimen_4)));
        // With no first page, there is no thumbnail URL to pass.
        Glide.with(imageView).load(file.getFirstPage() != null ? file.getFirstPage().getThumbnailUrl() : "").apply(options).skipMemoryCache(false).into(imageView);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView contentView;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_item_pin);
            titleView = itemView.findViewById(R.id.tv_pin_item_title);
            contentView = itemView.findViewById(R.id.tv_pin_item_content);
        }

    }

    /**
     * Holder for comment rows. It has the sender avatar, name, time and text, plus the
     * link-preview card. The card has a loading/invalid sub-layout and a normal sub-layout, and
     * bindUrlPreview shows exactly one of them.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView coverView;
        private TextView titleView;
        private TextView timeView;
        private TextView contentView;
        public ConstraintLayout urlLayout;
        public ConstraintLayout loadStatusLayout;
        public ConstraintLayout normalStatusLayout;
        private AppCompatTextView loadStatusText;
        private AppCompatTextView normalStatusTitle;
        private AppCompatTextView normalStatusSubtitle;
        private ImageView normalStatusImage;
        private ImageView noImage;
        private ImageView invalidIcon;
        private ProgressBar progressBar;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.iv_item_pin);
            titleView = itemView.findViewById(R.id.tv_pin_item_title);
            timeView = itemView.findViewById(R.id.tv_pin_item_time);
            contentView = itemView.findViewById(R.id.tv_pin_item_content);
            urlLayout = itemView.findViewById(R.id.row_talk_url_layout);
            loadStatusLayout = itemView.findViewById(R.id.url_load_status_layout);
            normalStatusLayout = itemView.findViewById(R.id.url_normal_status_layout);
            loadStatusText = itemView.findViewById(R.id.url_load_status_text);
            normalStatusTitle = itemView.findViewById(R.id.url_normal_status_title);
            normalStatusSubtitle = itemView.findViewById(R.id.url_normal_status_subtitle);
            normalStatusImage = itemView.findViewById(R.id.url_normal_status_image);
            noImage = itemView.findViewById(R.id.url_normal_status_no_image);
            invalidIcon = itemView.findViewById(R.id.url_load_invalid_icon);
            progressBar = itemView.findViewById(R.id.url_load_status_progress);
        }

    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Receives plain taps on a row, on a comment's text, or on nothing else; preview card taps
     * open the URL instead.
     */
    public interface OnItemClickListener {
        public void onItemClick(PinItem item);
    }


    /**
     * Holds the item from the most recent long press that allowed the context menu; it stays null
     * until one happens.
     */
    public PinItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Glide transformation that center-crops to the target size and then rounds the corners by a
     * fixed pixel radius.
     */
    class RoundedCornersTransformation extends BitmapTransformation {
        private static final String ID = "com.bumptech.glide.load.resource.bitmap.RoundedCorners";
        /**
         * These bytes, followed by the radius, make up the disk-cache key, so cached results are
         * told apart only by radius.
         */
        private final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);

        private int radius;

        /**
         * @param radius the corner radius (in device-specific pixels).
         */
        public RoundedCornersTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
            // The radius is added as four big-endian bytes: a radius of 8 adds 00 00 00 08.
            messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                                   int outWidth, int outHeight) {
            // Cropping first makes the rounded corners sit on the visible edges of the
            // target-sized bitmap rather than on the source image.
            Bitmap bitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            return TransformationUtils.roundedCorners(pool, bitmap, radius);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof RoundedCornersTransformation) {
                RoundedCornersTransformation other = (RoundedCornersTransformation) o;
                // Two instances are equal when their radii match, which lets Glide treat them as
                // the same transformation in its memory cache.
                return radius == other.radius;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Combines a fixed seed with the radius hash, so equal radii give equal hashes, as
            // equals requires.
            return Util.hashCode(-569625254, Util.hashCode(radius));
        }
    }
}
