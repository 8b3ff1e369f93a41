/*
 * Drives a detail list whose row 0 is a header describing one UserBinder and whose following rows
 * show its BinderFeed entries, so feed i sits at adapter position i + 1. getItemViewType picks the
 * header, an operation row for feed types 104 and 250, or an ordinary feed row; onCreateViewHolder
 * inflates the matching layout and onBindViewHolder fills it. The header reads state set through
 * setUserBinder, setTypeColor, setEntityNumber and setAttachmentCount, and typeColor must be set
 * before the header binds. A long press on a feed row records selectedPosition, which
 * getSelectedItem later maps back to a feed. Taps on the header's attachment views open the
 * attachment screen through onClick.
 */
package app.sr;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;

import app.binder.model.BinderEntity;
import app.callback.SessionManager2;
import core.AppContext;
import app.util.BinderUtil;
import app.util.BinderUtil2;
import app.util.DateTimeUtils;
import app.util.DateUtil;
import app.util.FeedMessageHelper;
import app.util.UserAvatarUtil;
import app.util.UserNameUtil;
import app.youtube.YouTubeVideo;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class SrDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{
    /**
     * When null, bindHeader sets nothing, and the attachment click listeners are never attached.
     */
    private UserBinder userBinder;
    /**
     * Parsed with Color.parseColor for the type badge, so it must be in a form that method
     * accepts, such as "#RRGGBB".
     */
    private String typeColor;
    /**
     * Adapter position of the last long-pressed feed row, with the header counted; getSelectedItem
     * reads it.
     */
    private int selectedPosition;
    /**
     * Shown in the header; a value of zero or less hides all three attachment views.
     */
    private int attachmentCount;
    /**
     * Fills the last group of the badge entity id built in bindHeader.
     */
    private long entityNumber;

    /**
     * Receives taps on the attachment text of type 200 feed rows.
     */
    interface ActionListener2 {
        void onActionClick(BinderFeed feed);
    }

    private ActionListener2 listener;

    private List<BinderFeed> items = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than item or header falls through to the operation layout.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sr_feed_item_layout, parent, false);
            return new FeedViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sr_detail_header_layout, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_sr_operation, parent, false);
            return new OperationViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
        } else if (holder instanceof FeedViewHolder) {
            // Subtract one because position 0 is the header.
            BinderFeed feed = items.get(position - 1);
            FeedViewHolder feedViewHolder = (FeedViewHolder) holder;
            // The actor can be null; that branch shows a blank avatar with the initials given for
            // a null contact.
            UserBase user = feed.getActor2();
            if (user != null) {
                String url = UserAvatarUtil.getPrimaryAvatarText(user);
                feedViewHolder.avatar.setAvatar(url, UserNameUtil.getInitialsForUser(user));
                // Without an avatar URL, the view is tagged under glide_image_view_tag with the
                // object id, feed id and avatar version, for example "b1/f9/3".
                if (TextUtils.isEmpty(url)) {
                    String tag = String.format("%s/%s/%s", feed.getObjectId(), feed.getId(), user.getAvatarVersion());
                    feedViewHolder.avatar.setTag(R.id.glide_image_view_tag, tag);
                }
            } else {
                feedViewHolder.avatar.setAvatar("", UserNameUtil.getInitialsForContact(null));
            }
            feedViewHolder.nameAndTime.setNameAndTime(FeedMessageHelper.getSenderName(feed), DateUtil.formatTimeOrDate(feed.getTimestamp()));
            // Type 200 shows only the attachment line, in the theme's primary color, with a title
            // from FeedMessageHelper, and passes taps to the listener. Type 102 and all other
            // types are handled below.
            if (feed.getType() == 200) {
                feedViewHolder.comment.setVisibility(View.GONE);
                feedViewHolder.attachmentText.setTextColor(MaterialColors.getColor(feedViewHolder.attachmentText, R.attr.colorPrimary));
                String text = FeedMessageHelper.getItemTitle(feed);
                if (feedViewHolder.attachmentText != null) {
                    feedViewHolder.attachmentText.setText(text);
                }
                feedViewHolder.attachmentText.setVisibility(View.VISIBLE);
                feedViewHolder.attachmentText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      // The listener is optional; when none is set, the tap does nothing.
                      if (listener != null) {
                          listener.onActionClick(feed);
                      }
                    }
                });
            } else if (feed.getType() == 102) {
                feedViewHolder.attachmentText.setVisibility(View.GONE);
                feedViewHolder.comment.setVisibility(View.VISIBLE);
                BinderMessage msg = feed.getBoardComment();
                String content = BinderUtil.getTitle(msg);
                // A modified message gets a fixed marker string appended to its text before
                // display.
                if (msg.isModified())
                    feedViewHolder.comment.setText(content + "~!@#_EDIT_TAG_~!@#");
                else
                    feedViewHolder.comment.setText(content);
            } else {
                // Other types clear and hide both content views so that a recycled row shows
                // nothing stale.
                feedViewHolder.attachmentText.setVisibility(View.GONE);
                feedViewHolder.comment.setText("");
                feedViewHolder.comment.setVisibility(View.GONE);
            }
        } else if ( holder instanceof OperationViewHolder ) {
            BinderFeed feed = items.get(position - 1);
            OperationViewHolder operationViewHolder = ( OperationViewHolder ) holder;
            // Operation rows always use the delete icon; only types 104 and 250 set the text,
            // which is chosen by type and includes the actor's name.
            operationViewHolder.icon.setImageResource(R.drawable.ic_delete_msg);
            if ( feed.getType() == 104 ) {
                operationViewHolder.info.setText(AppContext.getString(R.string.deleted_a_message_, FeedMessageHelper.getActorName(feed)));
            } else if ( feed.getType() == 250 ) {
                operationViewHolder.info.setText(AppContext.getString(R.string.deleted_a_file, FeedMessageHelper.getActorName(feed)));
            }
            operationViewHolder.dateTime.setText(DateTimeUtils.formatDateOrTime(feed.getTimestamp()));
        }
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {
        private MXAvatarImageView avatar;
        private NameAndTimeTextView nameAndTime;
        private FlexibleRichTextView comment;
        private TextView attachmentText;

        public FeedViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_avatar);
            avatar.setLongClickable(false);
            nameAndTime = itemView.findViewById(R.id.tv_name_and_time);
            nameAndTime.setLongClickable(false);
            comment = itemView.findViewById(R.id.tv_comment);
            comment.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onItemClick(View v) {
                }

                @Override
                public void onVideoClick(YouTubeVideo youTubeV) {
                }

                @Override
                public void onClick(View v) {
                }

                @Override
                public void onImageClick(ImageView imageV) {
                }

                // Records this row's adapter position and returns false, so the long press is not
                // consumed.
                @Override
                public boolean onLongClick(View v) {
                    selectedPosition = getAdapterPosition();
                    return false;
                }
            });
            attachmentText = itemView.findViewById(R.id.tv_attachment);
            // A long press anywhere on the row also records its position, again without consuming
            // the event.
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectedPosition = getAdapterPosition();
                    return false;
                }
            });
        }

    }

    class OperationViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView info;
        private TextView dateTime;

        public OperationViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_operation);
            info = itemView.findViewById(R.id.tv_info);
            dateTime = itemView.findViewById(R.id.tv_date_time);
        }

    }

    /**
     * Holds the header views; attachmentIcon and attachmentIconAlt look up the same id, so both
     * refer to one view.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView description;
        private TextView addTime;
        private TextView reopenTime;
        private TextView attachmentCountText;
        private ImageView attachmentIcon;
        private TextView attachmentLabel;
        private MXSRTypeBadgeView typeBadge;
        private ImageView reopenIcon;
        private ImageView titleIcon;
        private ImageView descriptionIcon;
        private ImageView addTimeIcon;
        private ImageView attachmentIconAlt;

        public HeaderViewHolder(@NonNull View headerView) {
            super(headerView);
            title = headerView.findViewById(R.id.tv_sr_title);
            description = headerView.findViewById(R.id.tv_sr_desc);
            addTime = headerView.findViewById(R.id.tv_sr_addtime);
            reopenTime = headerView.findViewById(R.id.tv_sr_reopen_time);
            attachmentCountText = headerView.findViewById(R.id.tv_sr_attachment_count);
            attachmentIcon = headerView.findViewById(R.id.iv_sr_attachment);
            attachmentLabel = headerView.findViewById(R.id.tv_sr_attachment);
            typeBadge = headerView.findViewById(R.id.tv_type_badge);
            reopenIcon = headerView.findViewById(R.id.iv_sr_reopen_time);
            titleIcon = headerView.findViewById(R.id.iv_sr_title);
            descriptionIcon = headerView.findViewById(R.id.iv_sr_desc);
            addTimeIcon = headerView.findViewById(R.id.iv_sr_addtime);
            attachmentIconAlt = headerView.findViewById(R.id.iv_sr_attachment);
        }
    }

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_OPERATION = 1;
    private static final int TYPE_HEADER = 2;

    /**
     * Fills the header from userBinder and the adapter's fields; with no userBinder, nothing is
     * set.
     */
    private void bindHeader(HeaderViewHolder holder) {
        if (userBinder != null) {
            holder.title.setText(BinderUtil2.getBinderDisplayName(userBinder));
            holder.description.setText(userBinder.getMemberInfo().getDescription());
            long addTime = userBinder.getCreatedTime();
            // A date of today or yesterday uses the Submitted_x string and any older date uses
            // Submitted_on_x; the reopen line below follows the same rule.
            if (DateUtil.isToday(addTime) || DateUtil.isYesterday(addTime))
                holder.addTime.setText(AppContext.getString(R.string.Submitted_x,
                        DateTimeUtils.formatDefault(addTime), false, true));
            else
                holder.addTime.setText(AppContext.getString(R.string.Submitted_on_x,
                        DateTimeUtils.formatDefault(addTime), false, true));
            long reopenTime = userBinder.getReopenTime();
            // A reopen time of zero hides both the reopen text and its icon.
            if (reopenTime != 0) {
                holder.reopenTime.setVisibility(View.VISIBLE);
                holder.reopenIcon.setVisibility(View.VISIBLE);
                if (DateUtil.isToday(reopenTime) || DateUtil.isYesterday(reopenTime)) {
                    holder.reopenTime.setText(AppContext.getString(R.string.Reopened_x,
                            DateTimeUtils.formatDefault(reopenTime), false, true));
                } else {
                    holder.reopenTime.setText(AppContext.getString(R.string.Reopened_on_x,
                            DateTimeUtils.formatDefault(reopenTime), false, true));
                }
            } else {
                holder.reopenTime.setVisibility(View.GONE);
                holder.reopenIcon.setVisibility(View.GONE);
            }
            // All three attachment views open the attachment screen through this adapter's
            // onClick, and the listeners are set even when the views end up hidden.
            holder.attachmentCountText.setOnClickListener(this);
            holder.attachmentIcon.setOnClickListener(this);
            holder.attachmentLabel.setOnClickListener(this);
            if (attachmentCount > 0) {
                if (holder.attachmentLabel != null)
                    holder.attachmentLabel.setVisibility(View.VISIBLE);
                if (holder.attachmentIcon != null)
                    holder.attachmentIcon.setVisibility(View.VISIBLE);
                if (holder.attachmentCountText != null) {
                    holder.attachmentCountText.setVisibility(View.VISIBLE);
                    // Concatenating with an empty string turns the count into text, so 3 becomes
                    // "3".
                    holder.attachmentCountText.setText("" + attachmentCount);
                }
            } else {
                if (holder.attachmentLabel != null)
                    holder.attachmentLabel.setVisibility(View.GONE);
                if (holder.attachmentIcon != null)
                    holder.attachmentIcon.setVisibility(View.GONE);
                if (holder.attachmentCountText != null)
                    holder.attachmentCountText.setVisibility(View.GONE);
            }
            holder.typeBadge.setTypeColor(Color.parseColor(typeColor));
            if (userBinder != null) {
                BinderEntity binderEntity = new BinderEntity();
                // The badge text comes from a BinderEntity that holds the session's org id and an
                // id whose last group is entityNumber padded to twelve digits; for example, 42
                // gives 00000000-0000-0000-0000-000000000042.
                binderEntity.setObjectId(SessionManager2.getInstance().getOrgId());
                binderEntity.setId(String.format("00000000-0000-0000-0000-%012d",
                        entityNumber));
                holder.typeBadge.setText(binderEntity.getName());
            }
            //For Dark Mode on 29 and up, we make these icons White
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(AppContext.getContext())) {
                holder.titleIcon.setColorFilter(Color.WHITE);
                holder.descriptionIcon.setColorFilter(Color.WHITE);
                holder.addTimeIcon.setColorFilter(Color.WHITE);
                holder.attachmentIconAlt.setColorFilter(Color.WHITE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header. Otherwise the feed at position - 1 decides, so position
        // 3 reads items[2], and types 104 or 250 become operation rows.
        if (position == 0) return TYPE_HEADER;
        return items.get(position - 1).getType() == 104 ||
                items.get(position - 1).getType() == 250 ?
                TYPE_OPERATION :
                TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // One more than the feed count to make room for the header, so an empty list still shows
        // the header.
        return items.size() + 1;
    }

    /**
     * Does not notify the adapter; the caller must refresh the list after adding.
     */
    public void addItems(List<BinderFeed> binderFeeds) {
        items.addAll(binderFeeds);
    }

    /**
     * Removes each element equal to one given; like addItems, this triggers no refresh.
     */
    public void removeItems(List<BinderFeed> binderFeeds) {
        items.removeAll(binderFeeds);
    }

    /**
     * Keeps the given list itself and triggers no refresh; the list must not be null, since
     * getItemCount reads its size.
     */
    public void setItems(List<BinderFeed> binderFeeds) {
        items = binderFeeds;
    }

    public void setEntityNumber(long entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setActionListener(ActionListener2 listener) {
        this.listener = listener;
    }

    /**
     * Returns the long-pressed feed only when its type is 102; an out-of-range position, the
     * header or any other type gives null.
     */
    public BinderFeed getSelectedItem() {
        // Adapter positions include the header row at position 0
        int index = selectedPosition - 1;
        if (index < 0 || items == null || index >= items.size())
            return null;

        BinderFeed item = items.get(index);

        if (item.getType() == 102) return item;

        return null;
    }

    /**
     * Handles taps on the header's attachment views. It copies userBinder into a UserBinderVO,
     * wraps it with Parcels under the key "UserBinderVO", and shows SrAttachmentFragment with
     * those arguments.
     */
    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        DimenUtil.showFragment(AppContext.getContext(),
                BinderNavigator.getActivityClass(8),
                SrAttachmentFragment.class.getName(),
                args, SrAttachmentFragment.TAG);
    }

    /**
     * Only the header at position 0 is redrawn with the new count.
     */
    public void setAttachmentCount(int count) {
        attachmentCount = count;
        notifyItemChanged(0);
    }

    /**
     * Triggers no refresh; the header picks up the new value on its next bind.
     */
    public void setUserBinder(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    public void setTypeColor(String typeColor) {
        this.typeColor = typeColor;
    }

}
