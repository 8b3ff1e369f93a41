package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import app.deeplink.QuickLinkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Quick link tiles, sorted with QuickLinkUtils' comparator. View mode 1 is the horizontal strip
 * (phones, profile): it shows at most four links followed by a "more" tile when there are more.
 * Other modes show every link as a row.
 */
public class QuickLinksAdapter extends RecyclerView.Adapter<QuickLinksAdapter.QuickLinkViewHolder> {

    // Sentinel item shown as the "more" tile; listeners compare it by identity.
    public static final QuickLinkData MORE_ITEM = new QuickLinkData();

    private final Context context;
    private final int viewMode;
    private OnQuickLinkClickListener listener;
    private boolean spacingEnabled;
    private final List<QuickLinkData> items = new ArrayList<>();
    private final List<QuickLinkData> displayList = new ArrayList<>();

    public QuickLinksAdapter(Context context, int viewMode, OnQuickLinkClickListener listener) {
        this.context = context;
        this.viewMode = viewMode;
        this.listener = listener;
    }

    public void setSpacingEnabled(boolean spacingEnabled) {
        this.spacingEnabled = spacingEnabled;
    }

    public void setListener(OnQuickLinkClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<QuickLinkData> list) {
        items.clear();
        addItems(list);
    }

    public void addItems(List<QuickLinkData> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        items.addAll(list);
        Collections.sort(items, QuickLinkUtils.getComparator());
    }

    /**
     * Links already shown (same target and config key) are updated in place, the others added.
     */
    public void updateItems(List<QuickLinkData> list) {
        if (list == null) {
            return;
        }
        List<QuickLinkData> newLinks = new ArrayList<>();
        for (QuickLinkData data : list) {
            boolean handled = false;
            for (QuickLinkData item : items) {
                if (data.isSameLink(item)) {
                    item.copyFrom(data);
                    handled = true;
                    break;
                }
            }
            if (!handled) {
                newLinks.add(data);
            }
        }
        addItems(newLinks);
        notifyDataSetChanged();
    }

    /**
     * Removes the links that came from the given feeds (target key = binder id, config key = feed
     * id).
     */
    public void removeBinderItems(List<BinderFeed> feeds) {
        if (feeds == null) {
            return;
        }
        for (BinderFeed feed : feeds) {
            Iterator<QuickLinkData> iter = items.iterator();
            while (iter.hasNext()) {
                QuickLinkData data = iter.next();
                if (TextUtils.equals(data.getTargetKey(), feed.getObjectId()) && TextUtils.equals(data.getConfigKey(), feed.getId())) {
                    iter.remove();
                }
            }
        }
        notifyDataSetChanged();
    }

    public void removeItemsOfBinder(UserBinder binder) {
        Iterator<QuickLinkData> iter = items.iterator();
        while (iter.hasNext()) {
            if (TextUtils.equals(iter.next().getTargetKey(), binder.getBoardId())) {
                iter.remove();
            }
        }
    }

    public int getItemsSize() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        displayList.clear();
        if (viewMode == 1 && items.size() > 4) {
            displayList.addAll(items.subList(0, 4));
            displayList.add(MORE_ITEM);
        } else {
            displayList.addAll(items);
        }
        return displayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return displayList.get(position) == MORE_ITEM ? 1 : 0;
    }

    @NonNull
    @Override
    public QuickLinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 1 ? R.layout.mep_ex_vert_item_more : R.layout.item_quick_link, parent, false);
        return new QuickLinkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QuickLinkViewHolder holder, int position) {
        QuickLinkData item = displayList.get(position);
        holder.itemView.setTag(item);
        if (item != MORE_ITEM) {
            if (holder.titleView != null) {
                holder.titleView.setText(item.getName());
            }
            if (holder.infoView != null) {
                holder.infoView.setText(item.getDescription());
            }
        }
        if (spacingEnabled) {
            int space = context.getResources().getDimensionPixelSize(R.dimen.space_small);
            holder.itemView.setPadding(space, space, space, space);
        }
    }

    class QuickLinkViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView infoView;

        QuickLinkViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            infoView = itemView.findViewById(R.id.tv_info);
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onQuickLinkClicked((QuickLinkData) v.getTag());
                }
            });
        }
    }

    /**
     * Also receives MORE_ITEM when the "more" tile is tapped.
     */
    public interface OnQuickLinkClickListener {
        void onQuickLinkClicked(QuickLinkData quickLinkData);
    }
}
