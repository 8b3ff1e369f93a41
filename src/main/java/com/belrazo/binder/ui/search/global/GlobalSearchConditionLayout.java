/*
 * Shows the panel a global search displays before results, in one of three exclusive states: an
 * empty view, a list of search types, or a list of recent keywords. Keywords are stored as a JSON
 * array of strings in shared preferences under a key taken from the current binder info, parsed
 * with Gson each time they are read and rewritten whenever the list changes. updateHistoryState
 * picks between history and empty, and showTypeState switches to the type list. History clicks
 * leave through ActionListener2, and type clicks through the listener handed to
 * setTypeActionListener.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXNoDataView;

import app.callback.ProfileInteractorImpl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.util.SharedPrefsUtils;

public class GlobalSearchConditionLayout extends ConstraintLayout {
    private Context context;
    private MXNoDataView emptyView;

    private ConstraintLayout typeLayout;
    private RecyclerView typeRecyclerView;
    private SearchTypeAdapter typeAdapter;
    private SearchTypeAdapter.SearchTypeListener typeActionListener;

    private ConstraintLayout historyLayout;
    private RecyclerView historyRecyclerView;
    private SearchHistoryAdapter historyAdapter;

    private ActionListener2 actionListener;

    public GlobalSearchConditionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    /**
     * Starts from a new mutable list, so an absent or empty stored value (the default is "") gives
     * an empty list; otherwise the result is whatever Gson builds from the stored JSON.
     */
    private List<String> getSearchHistory() {
        List<String> histories = new ArrayList<>();
        String historyValue =
                (String) SharedPrefsUtils.get(
                        context,
                        ProfileInteractorImpl.getInstance().getBinderInfo().getPrefKey(),
                        "");
        if (!TextUtils.isEmpty(historyValue)) {
            // The anonymous TypeToken subclass keeps the generic ArrayList<String> type past
            // erasure, so Gson builds a list of strings rather than a raw list.
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            Gson mapper = new Gson();
            histories = (List<String>) mapper.fromJson(historyValue, type);
        }

        return histories;
    }

    /**
     * Inflating with this as the root attaches the layout's children directly to this view. The
     * type list stays empty until setFromBinderSearch fills it, and the final updateHistoryState
     * call makes the first frame show either history or the empty view.
     */
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_global_search_conditions, this);

        emptyView = view.findViewById(R.id.global_search_empty);

        typeLayout = view.findViewById(R.id.global_search_type);
        typeRecyclerView = view.findViewById(R.id.global_search_type_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        typeRecyclerView.setLayoutManager(layoutManager);
        // mode 2: list items with icon and title
        typeAdapter = new SearchTypeAdapter(context, 2);
        typeRecyclerView.setAdapter(typeAdapter);

        historyLayout = view.findViewById(R.id.global_search_history_layout);
        historyRecyclerView = view.findViewById(R.id.global_search_history);
        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(context);
        historyAdapter = new SearchHistoryAdapter();
        historyRecyclerView.setAdapter(historyAdapter);
        historyRecyclerView.setLayoutManager(historyLayoutManager);

        updateHistoryState();
    }

    private void showEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility(VISIBLE);
        }

        if (typeLayout != null) {
            typeLayout.setVisibility(GONE);
        }

        if (historyLayout != null) {
            historyLayout.setVisibility(GONE);
        }
    }

    /**
     * Reloads the list from preferences on every call, so the adapter always shows what is stored,
     * not an older in-memory copy.
     */
    private void showHistoryState() {
        if (emptyView != null) {
            emptyView.setVisibility(GONE);
        }

        if (historyAdapter != null) {
            historyAdapter.setItems(getSearchHistory());
            historyAdapter.notifyDataSetChanged();
        }

        if (typeLayout != null) {
            typeLayout.setVisibility(GONE);
        }

        if (historyLayout != null) {
            historyLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * A null list is ignored and nothing is written; otherwise the serialized JSON replaces the
     * whole stored value.
     */
    private void setSearchHistory(List<String> history) {
        if (history != null) {
            Gson mapper = new Gson();
            String json = mapper.toJson(history);
            SharedPrefsUtils.put(
                    context, ProfileInteractorImpl.getInstance().getBinderInfo().getPrefKey(), json);
        }
    }

    /**
     * Moves the keyword to the front, removes its earlier copy, and keeps at most five entries.
     * Example: stored [a,b,c,d,e] plus "c" gives [c,a,b,d,e]; stored [a,b,c,d,e] plus "f" becomes
     * six entries and is cut to [f,a,b,c,d]. Panel visibility is not changed here, only the
     * history data. keyword must not be null, because equals is called on it.
     */
    public void addSearchHistory(String keyword) {
        List<String> histories = getSearchHistory();
        if (histories != null) {
            for (String history : histories) {
                if (keyword.equals(history)) {
                    histories.remove(history);
                    // Leaving the for-each loop right after the removal keeps the iterator from
                    // failing on the changed list; only the first match is removed.
                    break;
                }
            }

            histories.add(0, keyword);

            if (histories.size() > 5) {
                // Copying the sublist gives an independent five-item list instead of a view backed
                // by the six-item one.
                histories = new ArrayList<>(histories.subList(0, 5));
                setSearchHistory(histories);
            } else {
                setSearchHistory(histories);
            }
        }

        if (historyAdapter != null) {
            historyAdapter.setItems(histories);
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any non-empty history wins over the empty view; this method never selects the type list.
     * Preferences are read and parsed twice here.
     */
    public void updateHistoryState() {
        if (getSearchHistory() != null && getSearchHistory().size() != 0) {
            showHistoryState();
        } else {
            showEmptyState();
        }
    }

    /**
     * Does nothing when the type list is already visible.
     */
    public void showTypeState() {
        if (typeLayout.getVisibility() != View.VISIBLE) {
            if (emptyView != null) {
                emptyView.setVisibility(GONE);
            }

            if (typeLayout != null) {
                typeLayout.setVisibility(VISIBLE);
            }

            if (historyLayout != null) {
                historyLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * The binder goes to the type adapter, which decides from it which types to list.
     */
    public void setFromBinderSearch(com.belrazo.binder.model.entity.Binder2 binder) {
        if (typeAdapter != null) {
            typeAdapter.loadTypes(binder);
        }
    }

    /**
     * The listener is also stored on this layout, and the adapter receives it so that type rows
     * can report clicks.
     */
    public void setTypeActionListener(SearchTypeAdapter.SearchTypeListener listener) {
        this.typeActionListener = listener;

        if (typeAdapter != null) {
            typeAdapter.setTypeActionListener(listener);
        }
    }

    public void setActionListener(ActionListener2 listener) {
        this.actionListener = listener;
    }

    /**
     * An inner class, so its click handlers can reach the outer actionListener, historyAdapter,
     * setSearchHistory and updateHistoryState.
     */
    class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder> {

        private List<String> items = new ArrayList<>();

        public SearchHistoryAdapter() {}

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_search_history_item, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            // Captured as final so each click handler reports the string that was bound to that
            // row.
            final String item = items.get(position);
            holder.contentView.setText(item);

            holder.itemView.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (actionListener != null) {
                                actionListener.onHistoryItemClick(item);
                            }
                        }
                    });

            holder.deleteView.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // items is the same list object handed in through setItems. Removing
                            // from it, redrawing and then saving keeps the screen and preferences
                            // in step. When the last keyword goes, the panel switches to the empty
                            // view.
                            items.remove(item);
                            historyAdapter.notifyDataSetChanged();

                            setSearchHistory(items);

                            if (items.size() == 0) {
                                updateHistoryState();
                            }
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Keeps the caller's list without copying it; both callers follow this with
         * notifyDataSetChanged.
         */
        public void setItems(List<String> items) {
            this.items = items;
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {

            private TextView contentView;
            private ImageView deleteView;

            public HistoryViewHolder(@NonNull View itemView) {
                super(itemView);

                contentView = itemView.findViewById(R.id.search_history_content);
                deleteView = itemView.findViewById(R.id.search_history_icon_delete);
            }
        }
    }

    /**
     * Receives the keyword of a tapped history row.
     */
    interface ActionListener2 {
        void onHistoryItemClick(String keyword);
    }
}
