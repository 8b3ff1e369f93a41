package app.mentions;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.widget.ProgressBar;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.binder.model.BoardUser;
import app.callback.MxTag;
import app.callback.ProfileInteractorImpl;
import app.board.SessionManager;
import app.util.BinderUtil;
import app.util.BinderUtil2;
import app.util.DateUtil;
import app.util.TextStyle;
import util.UserNames;
import core.AppContext;
import app.youtube.YouTubeVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Mention rows followed by an optional load-more footer. The footer is a blank BinderFeedWrapper;
 * view type 1 is the footer and 0 is a mention row.
 */
public class MentionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<BinderFeedWrapper> items = new ArrayList<>(0);

    /**
     * Rows modified after this time show the unread dot. It is read once, in the constructor, so a
     * later change to the tag only shows in a new adapter.
     */
    private final long lastReadTime;
    private boolean hasLoadMore;
    private final OnMentionClickListener listener;

    public MentionsAdapter(OnMentionClickListener listener) {
        this.listener = listener;
        MxTag tag = ProfileInteractorImpl.getInstance().findTag("Mention_List_Last_Timestamp");
        // With no tag the cutoff is 0, so any row with a positive modified time counts as unread.
        lastReadTime = tag == null ? 0 : Long.valueOf(tag.getValue());
    }

    /**
     * Appends a page while keeping the footer last: the old footer is dropped, the page is added,
     * then a new footer is added if more pages remain. With one item or none, nothing is dropped
     * first.
     */
    public void updateItems(List<BinderFeedWrapper> newData, boolean hasLoadMore) {
        this.hasLoadMore = hasLoadMore;
        if(items.size() > 1) {
            BinderFeedWrapper last = items.get(items.size() - 1);
            if (TextUtils.isEmpty(last.getText())) {
                items.remove(last);
            }
        }
        // A null page adds no footer, even when hasLoadMore is true.
        if (newData != null) {
            items.addAll(newData);
            if(hasLoadMore) {
                items.add(new BinderFeedWrapper());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position at or past the end; a negative position still throws.
     */
    public BinderFeedWrapper getItem(int position) {
        if (items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MentionViewHolder) {
            BinderFeedWrapper item = items.get(position);
            if (item == null) {
                return;
            }

            // The item's text is the chat id. When the chat's display name is empty, the sender
            // name is shown instead.
            UserBinder chat = SessionManager.getInstance().getSyncManager().findUserBinder(item.getText());

            long modifiedTime = item.getModifiedTime();
            // The comparison is strict: a mention modified exactly at the cutoff counts as read.
            boolean unread = modifiedTime > lastReadTime;

            MentionViewHolder viewHolder = (MentionViewHolder) holder;
            viewHolder.unreadIndicator.setVisibility(unread ? View.VISIBLE : View.GONE);

            BoardUser content = item.getContent();
            // Without a BoardUser the avatar is not rebound, so a recycled view keeps the avatar
            // it already had. The message text below behaves the same way when there is no binder.
            if (content != null) {
                CoverHelper.bindUserAvatar(viewHolder.avatarView, content, false);
            }

            String chatName = BinderUtil2.getBinderDisplayName(chat);
            String sender = TextUtils.isEmpty(chatName) ? item.getSenderName() : chatName;
            viewHolder.conversationView.setText(AppContext.getFormattedString(R.string.in_x, sender));

            String name = UserNames.getGroupName(content);
            viewHolder.userNameView.setText(name);
            // Every attribute is set again on each bind because holders are recycled across rows.
            viewHolder.messageView.setMaxLines(4);
            viewHolder.messageView.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.messageView.setNeedHighLightMentionMe(true);
            viewHolder.messageView.setHighlightType(TextStyle.BOLD);
            viewHolder.messageView.setTextColor(MaterialColors.getColor(viewHolder.messageView, R.attr.colorOnSurface));
            viewHolder.messageView.setLineHeight(24);
            viewHolder.messageView.setFirstBaselineToTopHeight(11);
            viewHolder.messageView.setLastBaselineToBottomHeight(7);
            viewHolder.messageView.setTextAppearance(R.style.Subtitle1_Regular);
            viewHolder.messageView.setLinkClickable(true);
            viewHolder.messageView.setImgClickable(true);
            viewHolder.messageView.setRootViewClickEnabled(false);
            // Only image taps do anything; the other callbacks are empty.
            viewHolder.messageView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onViewClick(View itemView) {

                }

                @Override
                public boolean onViewLongClick(View view) {
                    return false;
                }

                @Override
                public void onImageClick(ImageView imageView) {
                    Context context = imageView.getContext();
                    DimenUtil.openImageViewer(context, imageView);
                }

                @Override
                public void onClick(View view) {

                }

                @Override
                public void onVideoClick(YouTubeVideo mediaMessage) {

                }
            });

            BinderMessage binder = item.getBinder();
            if (binder != null) {
                String message = BinderUtil.getTitle(binder);
                viewHolder.messageView.setText(message);
            }

            String dateText = DateUtil.formatDateTimeOption(modifiedTime, false);
            viewHolder.dateView.setText(dateText);

            holder.itemView.setLongClickable(true);
            // The listener captures this row's item, so each rebind replaces it with the current
            // one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });
        } else {
            ((LoadMoreViewHolder) holder).progressBar.setVisibility(hasLoadMore ? View.VISIBLE : View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 comes from getItemViewType for the empty-text footer.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_timeline_filter_load_more, parent, false);
            return new LoadMoreViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mentions_list, parent, false);
            return new MentionViewHolder(itemView);
        }
    }

    /**
     * Replaces the whole list without notifying, so callers must call notifyDataSetChanged
     * afterwards. newData must not be null.
     */
    public void setItems(List<BinderFeedWrapper> newData, boolean hasLoadMore) {
        items.clear();
        items.addAll(newData);
        this.hasLoadMore = hasLoadMore;
        if(this.hasLoadMore) {
            items.add(new BinderFeedWrapper());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        BinderFeedWrapper item = items.get(position);
        // An empty wrapper is the load-more footer
        if (TextUtils.isEmpty(item.getText())) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the backing list itself, so changes made through it skip adapter notifications.
     */
    public List<BinderFeedWrapper> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * BinderFeedWrapper does not override equals, so only this exact instance is removed. No
     * notification is sent.
     */
    public void removeItem(BinderFeedWrapper item) {
        items.remove(item);
    }

    public interface OnMentionClickListener {
        void onItemClick(BinderFeedWrapper item);
    }

    public static class MentionViewHolder extends RecyclerView.ViewHolder {

        View unreadIndicator;
        MXCoverView avatarView;
        TextView userNameView;
        TextView dateView;
        FlexibleRichTextView messageView;
        TextView conversationView;

        public MentionViewHolder(@NonNull View itemView) {
            super(itemView);
            unreadIndicator = itemView.findViewById(R.id.unread_indicator_mentions_list);
            userNameView = itemView.findViewById(R.id.tv_user_name_mentions_list);
            dateView = itemView.findViewById(R.id.tv_date_mentions_list);
            avatarView = itemView.findViewById(R.id.avatar_mentions_list);
            messageView = itemView.findViewById(R.id.tv_message_mentions_list);
            conversationView = itemView.findViewById(R.id.tv_conversation_name_mentions_list);
        }

    }

    class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public LoadMoreViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.load_more_progress);
        }
    }
}
