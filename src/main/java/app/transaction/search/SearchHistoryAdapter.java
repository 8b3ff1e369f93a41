/*
 * Shows saved search queries as a list of text rows and reports a tapped row's query to a
 * listener. setItems swaps in the list and redraws every row. Each bound row stores its query as
 * the view tag, so the click handler reads the query back from the view rather than from a
 * position.
 */
package app.transaction.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder> {
    private SearchHistoryListener listener;
    private List<String> items;

    public SearchHistoryAdapter(Context context, SearchHistoryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        String item = items.get(position);
        holder.titleView.setText(item);
        // The tag ties the query to the row view, so a click reports whatever item was last bound
        // there.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data = (String) v.getTag();
                // Without a listener, taps are ignored.
                if (listener != null) {
                    listener.onHistoryClick(data);
                }
            }
        });
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_transaction_search_history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list, before setItems runs, yields zero rows, so no row is bound against it.
        return (items != null ? items.size() : 0);
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_title);
        }
    }

    interface SearchHistoryListener {
        void onHistoryClick(String title);
    }
}
