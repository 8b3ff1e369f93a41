/*
 * Shows binders in a RecyclerView with a cover, a display name and a pending icon, and filters
 * them by name. It holds two lists. sourceBinders is the full set, guarded by lock. binders is the
 * visible result. setSourceBinders replaces the full set and re-runs the current query through a
 * Filter. The Filter copies the source under the lock on a worker thread and publishes the
 * matching list on the main thread. Row clicks pass the binder to the listener.
 */
package app.evmetro;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.BinderUtil2;

public class EvmeTroAdapter extends RecyclerView.Adapter<EvmeTroAdapter.ChatViewHolder> {

    class ChatViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private TextView title;
        private ImageView pendingIcon;

        public ChatViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.iv_chat_cover);
            title = itemView.findViewById(R.id.tv_chat_title);
            pendingIcon = itemView.findViewById(R.id.pending_icon);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, UserBinder chat);
    }

    /**
     * Visible list. publishResults replaces it wholesale rather than editing it in place.
     */
    private List<UserBinder> binders = new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Last query given to applyFilter. matchesQuery reads this field, not the filter constraint.
     */
    protected String searchText;
    protected Filter filter;
    /**
     * Full unfiltered list. It is guarded by lock because Android's Filter runs performFiltering
     * on a worker thread.
     */
    private List<UserBinder> sourceBinders = new ArrayList<>();
    protected final Object lock = new Object();

    public EvmeTroAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public Filter getFilter() {
        // Created once and then reused for every query.
        if (filter == null) {
            filter = new BinderFilter();
        }
        return filter;
    }

    public void applyFilter(String query) {
        searchText = query;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(searchText);
        }
    }

    /**
     * Case-insensitive substring match on the display name, using the English locale. An empty
     * query matches everything, and a binder with no name never matches a non-empty query.
     * Example: the query "sal" matches "Sales Team".
     */
    protected boolean matchesQuery(UserBinder item) {
        if (TextUtils.isEmpty(searchText)) {
            return true;
        }

        String name = BinderUtil2.getBinderDisplayName(item);
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        return name.toLowerCase(Locale.ENGLISH).contains(searchText.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder viewHolder, int position) {
        UserBinder chat = binders.get(position);

        CoverHelper.showBinderAvatar(viewHolder.cover, chat);
        String title = BinderUtil2.getBinderDisplayName(chat);
        viewHolder.title.setText(title);
        // Channel status 20 or 10 shows the pending icon. Any other value hides it, which matters
        // because holders are reused.
        boolean pending = BinderUtil2.getBinderChannelStatus(chat) == 20 || BinderUtil2.getBinderChannelStatus(chat) == 10;
        viewHolder.pendingIcon.setVisibility(pending ? View.VISIBLE : View.GONE);
        // The tag lets the click handler read the binder from the clicked view.
        viewHolder.itemView.setTag(chat);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserBinder chat = (UserBinder) view.getTag();
                if (listener != null) {
                    listener.onItemClick(view, chat);
                }
            }
        });
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mep_shared_conversations_item, viewGroup, false);
        return new ChatViewHolder(view);
    }

    /**
     * Copies the entries, and null leaves the list empty. The current query is reapplied so the
     * visible list refreshes.
     */
    public void setSourceBinders(List<UserBinder> binders) {
        synchronized (lock) {
            sourceBinders.clear();
            if (binders != null) {
                sourceBinders.addAll(binders);
            }
        }
        applyFilter(searchText);
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    private class BinderFilter extends Filter {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return BinderUtil2.getBinderDisplayName((UserBinder) resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults ret = new FilterResults();
            // The constraint only decides whether to filter. The matching itself uses searchText.
            if (constraint != null && constraint.length() != 0) {
                ArrayList<UserBinder> filteredList;
                synchronized (lock) {
                    filteredList = new ArrayList<UserBinder>(sourceBinders);
                }
                int count = filteredList.size();
                ArrayList newValues = new ArrayList<>();

                for (int i = 0; i < count; ++i) {
                    UserBinder item = filteredList.get(i);
                    if (matchesQuery(item)) {
                        newValues.add(item);
                    }
                }

                ret.values = newValues;
                ret.count = newValues.size();
            } else {
                // An empty or null query publishes a copy of every source binder.
                ArrayList filteredList;
                synchronized (lock) {
                    filteredList = new ArrayList<UserBinder>(sourceBinders);
                }
                ret.values = filteredList;
                ret.count = filteredList.size();
            }

            return ret;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread. Swapping the reference and notifying redraws all rows.
            binders = (List<UserBinder>) results.values;
            notifyDataSetChanged();
        }
    }
}
