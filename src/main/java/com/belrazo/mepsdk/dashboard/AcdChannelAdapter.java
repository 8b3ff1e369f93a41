package com.belrazo.mepsdk.dashboard;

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
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;

import app.binder.model.BinderEntity;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import core.AppContext;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists ACD channels, each row with a status line, an unread badge and an icon. Rows appear in the
 * order sortChannels last produced.
 */
public class AcdChannelAdapter extends RecyclerView.Adapter<AcdChannelAdapter.ChannelViewHolder> {

    private List<BinderEntity> channels = new ArrayList<>();
    private OnChannelClickListener listener;
    private Context context;
    /**
     * Ascending by numeric order number, so "2" comes before "10", the reverse of plain string
     * order. If either value is not a number, the pair compares equal; Collections.sort is stable,
     * so that pair keeps its current relative order.
     */
    private final Comparator<BinderEntity> channelComparator = new Comparator<BinderEntity>() {
        @Override
        public int compare(BinderEntity o1, BinderEntity o2) {
            try {
                return Integer.compare(Integer.valueOf(o1.getOrderNum()), Integer.valueOf(o2.getOrderNum()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    };

    public AcdChannelAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends without removing duplicates. Callers sort and notify afterwards.
     */
    public void addChannels(List<BinderEntity> channels) {
        if (null == this.channels) {
            this.channels = new ArrayList<>();
        }
        this.channels.addAll(channels);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        BinderEntity binder = channels.get(position);
        boolean hasAssistantBot = binder.hasBot();
        // title
        holder.titleView.setText(binder.getName());
        // status
        UserBinder userBinder = binder.getUserBinder();
        // A missing UserBinder is treated the same as these status codes: plain status text, no
        // badge background, lowercase.
        if (null == userBinder || userBinder.getAcdSrStatus() == 0
          || userBinder.getAcdSrStatus() == 40 || userBinder.getAcdSrStatus() == 50 || userBinder.getAcdSrStatus() == 60) {
            holder.statusView.setBackground(null);
            holder.statusView.setTextColor(MaterialColors.getColor(holder.statusView, R.attr.colorOnSurfaceVariant));
            holder.statusView.setAllCaps(false);
            // This is the app-wide value the channel list fragment refreshes every 60 seconds.
            // "Leave a message" shows only when it equals 60 and the channel has no assistant bot.
            int onlineStatus = AppContext.getAppState().getOnlineStatus().get();
            boolean isLeaveMessageEnabled = onlineStatus == 60;
            if (isLeaveMessageEnabled && !hasAssistantBot) {
                holder.statusView.setText(R.string.Leave_a_message);
            }else {
                holder.statusView.setText(R.string.Ready_to_connect);
            }
            // userBinder can be null only in this branch, so the count falls back to 0.
            holder.unreadBadge.setUnreadCount(null != userBinder ? userBinder.getUnreadFeedCount() : 0);
        } else if (userBinder.getAcdSrStatus() == 10) {
            holder.statusView.setTextColor(AppContext.getColor(R.color.color_chat_pending_client_warn));
            holder.statusView.setBackgroundResource(R.drawable.dashboard_acd_connecting_status_bg);
            holder.statusView.setAllCaps(true);
            holder.statusView.setText(R.string.Connecting);
            holder.unreadBadge.setUnreadCount(userBinder.getUnreadFeedCount());
        } else if (userBinder.getAcdSrStatus() == 12) {
            holder.statusView.setTextColor(AppContext.getColor(R.color.color_chat_pending_client_warn));
            holder.statusView.setBackgroundResource(R.drawable.dashboard_acd_connecting_status_bg);
            holder.statusView.setAllCaps(true);
            holder.statusView.setText(R.string.Waiting_for_agent);
            holder.unreadBadge.setUnreadCount(userBinder.getUnreadFeedCount());
        } else if (userBinder.getAcdSrStatus() == 20 || userBinder.getAcdSrStatus() == 70) {
            holder.statusView.setTextColor(AppContext.getColor(R.color.acd_connected));
            holder.statusView.setBackgroundResource(R.drawable.dashboard_acd_connected_status_bg);
            holder.statusView.setAllCaps(true);
            holder.statusView.setText(R.string.CONNECTED_LIVE);
            holder.unreadBadge.setUnreadCount(userBinder.getUnreadFeedCount());
        }

        // Icon
        ProfileInteractorImpl.getInstance().fetchNameFor(String.valueOf(binder.getPictureSequence()), new Callback<String>() {
            @Override
            public void onCompleted(String thumbUrl) {
                if (!TextUtils.isEmpty(thumbUrl)) {
                    RoundedCorners transform = new RoundedCorners((int) context.getResources().getDimension(R.dimen.margin_padding_5));
                    RequestOptions imageOptions = RequestOptions.bitmapTransform(transform);
                    Glide.with(AppContext.getContext())
                          .load(thumbUrl)
                          .error(R.drawable.ic_acd_connect_normal)
                          .placeholder(R.drawable.ic_acd_connect_normal)
                          .apply(imageOptions)
                          .into(holder.iconView);
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });

        // Captures this row's entity, so a click always reports the channel that was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChannelClick(binder);
                }
            }
        });
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.acd_channel_item_layout, parent, false);
        return new ChannelViewHolder(view);
    }

    /**
     * Removes every element equal to any of the given entities.
     */
    public void removeChannels(List<BinderEntity> removedChannels) {
        if (null == this.channels) {
            this.channels = new ArrayList<>();
        }
        this.channels.removeAll(removedChannels);
    }

    /**
     * Replaces the contents in place, so this adapter keeps the same list instance. meets must not
     * be null.
     */
    public void setChannels(List<BinderEntity> meets) {
        this.channels.clear();
        this.channels.addAll(meets);
    }

    @Override
    public int getItemCount() {
        return this.channels.size();
    }

    public void setListener(OnChannelClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts in place. Call notifyDataSetChanged afterwards so the rows reflect the new order.
     */
    public void sortChannels() {
        Collections.sort(this.channels, channelComparator);
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView statusView;
        private ExUnreadBadgeTextView unreadBadge;
        private ImageView chatIcon;

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.acd_icon);
            titleView = (TextView) itemView.findViewById(R.id.acd_title);
            statusView = (TextView) itemView.findViewById(R.id.acd_status);
            unreadBadge = (ExUnreadBadgeTextView) itemView.findViewById(R.id.tv_unread_count);
            chatIcon = itemView.findViewById(R.id.iv_chat);
        }

    }

    interface OnChannelClickListener {

        void onChannelClick(BinderEntity entity);
    }
}
