/*
 * Lists binders for filtering and sorting. Searching keeps a snapshot of the unfiltered list in
 * originalItems and rebuilds items from it on every filter pass. A binder matches when its display
 * name contains the search text, ignoring case. With empty search text, the result is nothing,
 * everything, or an empty list, depending on hideWhenEmpty and showAllWhenEmpty. sortItems orders
 * the current items, putting an exact board id match first. After a filter pass, non-empty results
 * notify the optional selection listener. Concrete views come from subclasses, which must override
 * bindView and newView.
 */
package app.forward;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.FilterableArrayAdapter;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.util.BinderUtil2;

public class BinderListAdapter extends FilterableArrayAdapter<UserBinder> {
    private boolean selectable = false;
    private boolean showAllWhenEmpty = true; //没有搜索条件时显示所有Group
    /**
     * When true, an empty search shows nothing, taking precedence over showAllWhenEmpty.
     */
    private boolean hideWhenEmpty = false;
    /**
     * Order: a binder whose id exactly matches exactMatchBoardId comes first. Next, newer activity comes
     * first, using the last feed time, or the updated time when that is 0. For example, feed 0 /
     * updated 500 sorts before feed 300. Last comes the case-insensitive display name. If either
     * name is null, the two are treated as equal.
     */
    private Comparator<UserBinder> binderComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder binder1, UserBinder binder2) {
            if (isExactMatch(binder1)) { //精确匹配，优先排列
                return -1;
            } else if (isExactMatch(binder2)) {
                return 1;
            }

            long timestamp1 = binder1.getLastFeedTimestamp() > 0 ? binder1.getLastFeedTimestamp() : binder1.getUpdatedTime();
            long timestamp2 = binder2.getLastFeedTimestamp() > 0 ? binder2.getLastFeedTimestamp() : binder2.getUpdatedTime();
            if (timestamp1 > timestamp2) {
                return -1;
            } else if (timestamp1 < timestamp2) {
                return 1;
            }

            String name1 = BinderUtil2.getBinderDisplayName(binder1);
            String name2 = BinderUtil2.getBinderDisplayName(binder2);
            if (name1 != null && name2 != null) {
                return name1.compareToIgnoreCase(name2);
            }
            return 0;
        }
    };
    private String exactMatchBoardId;
    /**
     * Called after a filter pass publishes at least one result, never on an empty result.
     */
    private FilterListener selectionListener;

    public BinderListAdapter(Context context) {
        super(context);
    }

    /**
     * An empty exactMatchBoardId never matches, so exact-match priority only applies while an id is set.
     */
    private boolean isExactMatch(UserBinder group) {
        if(TextUtils.isEmpty(exactMatchBoardId)) {
            return false;
        }
        return TextUtils.equals(exactMatchBoardId, group.getBoardId());
    }

    @Override
    protected boolean matchesFilter(UserBinder binder) {
        String name = BinderUtil2.getBinderDisplayName(binder);
        if (TextUtils.isEmpty(name)) {
            return false;
        } else if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        return !TextUtils.isEmpty(name)
                && name.toLowerCase().contains(filterText.toString().toLowerCase());
    }

    @Override
    public Filter getFilter() {
        // Created lazily once and reused, so every search shares one BinderFilter.
        if (filter == null) {
            filter = new BinderFilter();
        }
        return filter;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        UserBinder item = super.getItem(position);
        if (item == null) return 0;

        if (item.isConversation()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Subclasses must override this and newView; calling the base version throws
     * AbstractMethodError.
     */
    protected void bindView(View view, Context context, int position) {
        throw new AbstractMethodError();
    }

    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        throw new AbstractMethodError();
    }

    protected boolean isShowAllWhenEmpty() {
        return showAllWhenEmpty;
    }

    /**
     * Searches the currently filtered items, not originalItems, and uses UserBinder's equals; the
     * result is -1 when the binder is filtered out.
     */
    public int indexOfBinder(UserBinder binder) {
        return items.indexOf(binder);
    }

    public void setExactMatchBoardId(String exactMatchBoardId) {
        this.exactMatchBoardId = exactMatchBoardId;
    }

    public void setShowAllWhenEmpty(boolean showAllWhenEmpty) {
        this.showAllWhenEmpty = showAllWhenEmpty;
    }

    public void setHideWhenEmpty(boolean hideWhenEmpty) {
        this.hideWhenEmpty = hideWhenEmpty;
    }

    public void setSelectionListener(FilterListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Sorts with binderComparator, so set exactMatchBoardId before calling if an exact match
     * should come first.
     */
    public void sortItems() {
        super.sort(binderComparator);
    }

    public interface FilterListener {
        void onFiltered();
    }

    public static class ViewHolder {
        public MXCoverView coverView;
        public TextView titleView;
        public ImageView statusIcon;
        public ImageView badgeIcon;
    }

    private class BinderFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // Only the first pass snapshots items; later passes always filter from originalItems,
            // never from an already filtered list.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items); //保存初始值，以便刷新或者取消搜索时恢复
                }
            }

            if (constraint == null || constraint.length() == 0) { //清空搜索条件
                // An empty search with hideWhenEmpty returns an empty result with count 0.
                if (hideWhenEmpty) {
                    synchronized (lock) {
                        result.values = new ArrayList<UserBinder>();
                        result.count = 0;
                    }
                    return result;
                }

                ArrayList<UserBinder> list;
                synchronized (lock) {
                    // When showAllWhenEmpty is false, clearing the search yields an empty list
                    // instead of the full snapshot.
                    if (isShowAllWhenEmpty()) {
                        list = new ArrayList<>(originalItems);
                    } else {
                        list = new ArrayList<>();
                    }
                }
                result.values = list;
                result.count = list.size();
            } else { //有搜索条件
                ArrayList<UserBinder> binderList;
                synchronized (lock) {
                    binderList = new ArrayList<>(originalItems);
                }

                final int count = binderList.size();

                ArrayList<UserBinder> newList = new ArrayList<UserBinder>();

                // Keeps the snapshot's order; matching binders are not re-sorted here.
                for (int i = 0; i < count; i++) {
                    UserBinder org = binderList.get(i);
                    if (matchesFilter(org)) {
                        newList.add(org);
                    }
                }//end for

                result.values = newList;
                result.count = newList.size();
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            items = (List<UserBinder>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
                if (selectionListener != null) {
                    selectionListener.onFiltered();
                }
            } else {
                notifyDataSetInvalidated();
            }
        }

    }
}
