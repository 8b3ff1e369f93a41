/*
 * Lists the search types a user can pick, either as tab-style labels with one selected (mode 1) or
 * as icon-and-title rows (any other mode). loadTypes fills the list from the binder and session
 * settings. A tap on any row sends its type string through SearchTypeListener, and in mode 1 it
 * also moves the selection and redraws.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

import app.board.SessionManager;
import core.AppContext;

public class SearchTypeAdapter extends RecyclerView.Adapter<SearchTypeAdapter.SearchTypeViewHolder> {
    private List<SearchType> items = new ArrayList<>();
    private SearchTypeListener listener;
    /**
     * Position of the selected label in mode 1, starting at the first item; other modes ignore it.
     */
    private int selectedIndex = 0;
    private Context context;
    private int layoutMode;

    public SearchTypeAdapter(Context context, int layoutMode) {
        this.context = context;
        this.layoutMode = layoutMode;
    }

    @NonNull
    @Override
    public SearchTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // mode 1 uses the tab-style layout, every other mode the list item layout
        if (layoutMode != 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_type_item, parent, false);
        } else {
            // With a null parent, the root's layout attributes from the XML are dropped, and
            // RecyclerView gives the row default layout params.
            view = LayoutInflater.from(context).inflate(R.layout.layout_global_search_type, null);
        }
        return new SearchTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchTypeViewHolder holder, int position) {
        final SearchType item = items.get(position);

        if (layoutMode == 1) {
            holder.labelView.setText(item.getTitle());
            // The position stored as a tag is the one read back by the click handler.
            holder.itemView.setTag(position);
            holder.labelView.setSelected(selectedIndex == position);

            // Example with three labels: position 0 gets a 16dp start and no end margin, position
            // 1 gets 8dp and none, and position 2 gets 8dp and a 16dp end. All get 8dp top and
            // bottom. A single label counts as first, so it gets no end margin.
            int marginSmall = DimenUtil.dpToPx(context, 8);
            int marginLarge = DimenUtil.dpToPx(context, 16);
            int startMargin = marginLarge;
            int endMargin = 0;
            if (position != 0) {
                startMargin = marginSmall;
            }
            if (position != 0 && position == getItemCount() - 1) {
                endMargin = marginLarge;
            }

            // The cast requires that the label's parent in this layout is a LinearLayout.
            LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams)holder.labelView.getLayoutParams());
            layoutParams.setMargins(startMargin, marginSmall, endMargin, marginSmall);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = (int) v.getTag();
                    // A full redraw rebinds every label, so only the newly selected one shows as
                    // selected.
                    notifyDataSetChanged();

                    if (listener != null) {
                        listener.onSearchTypeClick(item.getType());
                    }
                }
            });
        } else {
            holder.iconView.setImageResource(item.getIconRes());
            holder.titleView.setText(item.getTitle());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSearchTypeClick(item.getType());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends to items without clearing them. Messages and files are always added. Example: null
     * binder, actions enabled and chat allowed give messages, files, actions and meetings. A
     * binder with isAcd true gives only messages and files, and any binder drops meetings. The
     * order matches the pages in GlobalSearchResultLayout.
     */
    public void loadTypes(Binder2 binder) {
        items.add(new SearchType(AppContext.getString(R.string.Messages), R.drawable.ic_search_messages, "search_type_message"));
        items.add(new SearchType(AppContext.getString(R.string.Files), R.drawable.ic_search_files, "search_type_files"));

        boolean showActions = true;
        // Either condition hides actions; the config is checked only when the binder check does
        // not already apply.
        if (binder != null && binder.isAcd()){
            showActions = false;
        } else if (SessionManager.getInstance().getSessionInfo().getConfig().isActionsDisabled()) {
            showActions = false;
        }
        if (showActions) {
            items.add(new SearchType(AppContext.getString(R.string.Actions), R.drawable.ic_search_todos, "search_type_actions"));
        }

        if (SessionManager.getInstance().getChatManager().canStartChat()) {
            if (binder == null) {
                items.add(new SearchType(AppContext.getString(R.string.Meetings), R.drawable.ic_search_meetings, "search_type_meetings"));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * All rows share the layout mode as their single view type.
     */
    @Override
    public int getItemViewType(int position) {
        return layoutMode;
    }

    public void setTypeActionListener(SearchTypeListener listener) {
        this.listener = listener;
    }

    interface SearchTypeListener {
        void onSearchTypeClick(String type);
    }

    /**
     * Holds a type's display title, icon resource and type string.
     */
    class SearchType {
        private String title;
        private int iconRes;
        private String type;

        public SearchType(String title, int iconRes, String type) {
            this.title = title;
            this.iconRes = iconRes;
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Looks up the views of both row layouts; the ones a layout lacks come back null.
     */
    class SearchTypeViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView labelView;

        public SearchTypeViewHolder(@NonNull View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tv_text);
            iconView = itemView.findViewById(R.id.search_type_icon);
            // setForceDarkAllowed exists only from API 29, and turning it off keeps the system's
            // automatic dark theme from recoloring the icon. The null check covers the tab layout,
            // which may have no icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && iconView != null) {
                iconView.setForceDarkAllowed(false);
            }

            titleView = itemView.findViewById(R.id.search_type_title);
        }
    }
}
