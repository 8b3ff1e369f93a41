package timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results of the timeline: the loaded conversations whose name matches the filter text,
 * then the further hits of the server search, and a loading row while more are fetched.
 */
class TimelineSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOAD_MORE = 1;

    interface ItemListener {
        void onChatClick(ChatItem item);

        void onMemberClick(UserBinder binder);
    }

    private final Context context;
    private ItemListener listener;
    private final List<BinderItem> items = new ArrayList<>();
    private String filterText = "";
    private boolean loadingMore;
    private int selectedPosition = RecyclerView.NO_POSITION;

    TimelineSearchAdapter(Context context) {
        this.context = context;
    }

    void setListener(ItemListener listener) {
        this.listener = listener;
    }

    void setFilterText(String filterText) {
        this.filterText = filterText == null ? "" : filterText;
    }

    /** Replaces the results. */
    void setLists(List<BinderItem> calendar, List<BinderItem> chats) {
        items.clear();
        updateLists(calendar, chats);
    }

    /** Adds the results of a load-more, skipping those already shown. */
    void updateLists(List<BinderItem> calendar, List<BinderItem> chats) {
        loadingMore = false;
        addAll(calendar);
        addAll(chats);
        notifyDataSetChanged();
    }

    private void addAll(List<BinderItem> list) {
        if (list == null) {
            return;
        }
        for (BinderItem item : list) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
    }

    void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        notifyDataSetChanged();
    }

    BinderItem getItem(int position) {
        return items.get(position);
    }

    void setSelectedPosition(int position) {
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
        return items.size() + (loadingMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_ITEM : TYPE_LOAD_MORE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOAD_MORE) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.mep_timeline_filter_load_more, parent, false)) {
            };
        }
        return new ItemViewHolder(inflater.inflate(R.layout.mep_timeline_item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(items.get(position), position == selectedPosition);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView timeView;
        final TextView unreadView;

        ItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.timeline_chat_title);
            timeView = itemView.findViewById(R.id.timeline_chat_time);
            unreadView = itemView.findViewById(R.id.timeline_chat_unread);
        }

        void bind(BinderItem item, boolean selected) {
            titleView.setText(item.getName());
            timeView.setText("");
            int unread = item.getBinder().getUnreadFeedCount();
            unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            unreadView.setText(String.valueOf(unread));
            itemView.setActivated(selected);
            itemView.setOnClickListener(v -> {
                if (listener == null) {
                    return;
                }
                if (item instanceof ChatItem) {
                    listener.onChatClick((ChatItem) item);
                } else {
                    listener.onMemberClick(item.getBinder());
                }
            });
        }
    }
}
