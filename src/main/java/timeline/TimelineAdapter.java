package timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import app.util.DateTimeUtils;

import java.util.ArrayList;

/**
 * The timeline: the meetings (rows of MeetingTimelineAdapter) first when meetings are visible,
 * then one row per conversation card. A long-pressed card is marked selected until another is or
 * clearSelection.
 */
class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MeetingTimelineAdapter.OnMeetingActionListener {
    private static final int TYPE_CHAT = 100;

    interface ChatClickListener {
        void onChatClicked(@NonNull ChatItem item);

        void onMeetDismissClicked(@NonNull MeetWrapper meetWrapper);

        void onMeetJoinClicked(@NonNull MeetWrapper meetWrapper);

        void onMeetAcceptClicked(@NonNull MeetWrapper meetWrapper);

        void onMeetRemindClicked(@NonNull MeetWrapper meetWrapper, long endTime);

        void onMeetDeclineClicked(@NonNull MeetWrapper meetWrapper);

        void onMeetStartClicked(@NonNull MeetWrapper meetWrapper);

        void onMeetInfoClicked(@NonNull MeetWrapper meetWrapper);

        void onScrollToTop();
    }

    private final boolean meetingVisible;
    private final ChatClickListener listener;
    private final MeetingTimelineAdapter meetingAdapter;
    private ArrayList<ChatItem> chats = new ArrayList<>();
    private int selectedPosition = RecyclerView.NO_POSITION;

    TimelineAdapter(@NonNull Context context, boolean meetingVisible, @NonNull ChatClickListener listener) {
        this.meetingVisible = meetingVisible;
        this.listener = listener;
        this.meetingAdapter = new MeetingTimelineAdapter(context, this);
        // The meeting rows expand and collapse on their own; their change is a change of this list.
        meetingAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    void updateItems(@NonNull ArrayList<ChatItem> chats, @NonNull ArrayList<MeetWrapper> meetings) {
        this.chats = chats;
        meetingAdapter.setItems(meetingVisible ? meetings : new ArrayList<>());
    }

    private int meetingCount() {
        return meetingAdapter.getItemCount();
    }

    boolean isMeetingPosition(int position) {
        return position < meetingCount();
    }

    ChatItem getItem(int position) {
        return chats.get(position - meetingCount());
    }

    void select(int position) {
        clearSelection();
        selectedPosition = position;
    }

    void clearSelection() {
        int old = selectedPosition;
        selectedPosition = RecyclerView.NO_POSITION;
        if (old != RecyclerView.NO_POSITION) {
            notifyItemChanged(old);
        }
    }

    @Override
    public int getItemCount() {
        return meetingCount() + chats.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isMeetingPosition(position) ? meetingAdapter.getItemViewType(position) : TYPE_CHAT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != TYPE_CHAT) {
            return meetingAdapter.onCreateViewHolder(parent, viewType);
        }
        return new ChatViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_timeline_item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isMeetingPosition(position)) {
            meetingAdapter.onBindViewHolder(holder, position);
            return;
        }
        ((ChatViewHolder) holder).bind(getItem(position), position == selectedPosition);
    }

    // OnMeetingActionListener

    @Override
    public void onAcceptClick(@NonNull MeetWrapper meet) {
        listener.onMeetAcceptClicked(meet);
    }

    @Override
    public void onDeclineClick(@NonNull MeetWrapper meet) {
        listener.onMeetDeclineClicked(meet);
    }

    @Override
    public void onRejoinClick(@NonNull MeetWrapper meet) {
        listener.onMeetJoinClicked(meet);
    }

    @Override
    public void onJoinClick(@NonNull MeetWrapper meet) {
        listener.onMeetJoinClicked(meet);
    }

    @Override
    public void onStartClick(@NonNull MeetWrapper meet) {
        listener.onMeetStartClicked(meet);
    }

    @Override
    public void onDetailsClick(@NonNull MeetWrapper meet) {
        listener.onMeetInfoClicked(meet);
    }

    @Override
    public void onRemindLater(@NonNull MeetWrapper meet, long millis) {
        // -1 is the Dismiss item of an upcoming meeting.
        if (millis < 0) {
            listener.onMeetDismissClicked(meet);
        } else {
            listener.onMeetRemindClicked(meet, millis);
        }
    }

    @Override
    public void onCollapsed() {
        listener.onScrollToTop();
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView timeView;
        final TextView unreadView;

        ChatViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.timeline_chat_title);
            timeView = itemView.findViewById(R.id.timeline_chat_time);
            unreadView = itemView.findViewById(R.id.timeline_chat_unread);
            itemView.setLongClickable(true);
        }

        void bind(ChatItem item, boolean selected) {
            titleView.setText(item.getName());
            long time = item.getTimestamp();
            timeView.setText(time > 0 ? DateTimeUtils.formatSmartDateTime(time, false) : "");
            int unread = item.getUnreadCount();
            unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            unreadView.setText(String.valueOf(unread));
            itemView.setActivated(selected);
            itemView.setOnClickListener(v -> listener.onChatClicked(item));
        }
    }
}
