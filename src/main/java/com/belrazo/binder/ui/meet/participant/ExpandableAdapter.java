/*
 * Flattens groups, each with an optional header, a run of children and an optional footer, into
 * the single row list a RecyclerView shows. A cached list of per-group records is rebuilt from the
 * abstract group queries. Every lookup walks that cache to map a flat position to its section,
 * group and child index. Those three then pick the view type, the layout and the bind call. A
 * self-registered observer marks the cache stale on any notification, and the next getItemCount
 * rebuilds it. onCreateViewHolder depends on getItemViewType having just been called for the same
 * position.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class ExpandableAdapter extends RecyclerView.Adapter<ParticipantViewHolder> {

    /**
     * Section codes returned by getSectionType. The default view-type methods below reuse these
     * values, so a subclass that overrides none of them gets types 0, 1 and 2.
     */
    private static final int SECTION_HEADER = 0;
    private static final int SECTION_FOOTER = 1;
    private static final int SECTION_CHILD = 2;

    /**
     * One record per group, in group order, caching header and footer flags and child count. Every
     * position lookup sums spans over this list, so it must agree with the abstract queries before
     * positions are resolved.
     */
    protected ArrayList<ParticipantItem> items = new ArrayList<ParticipantItem>();

    protected Context context;
    /**
     * Position last passed to getItemViewType. onCreateViewHolder receives only a view type, so it
     * uses this to find the section whose layout to inflate.
     */
    private int lastPosition;

    /**
     * Set by the observer and by refresh; cleared only by rebuildItems.
     */
    private boolean dirty;

    public ExpandableAdapter(Context context) {
        this.context = context;
        // The adapter observes its own notifications, so every notify call, including those from
        // insertItems, marks the cache stale.
        registerAdapterDataObserver(new DataSetDirtyObserver());
    }

    /**
     * The section comes from the position but the concrete layout comes from the view type, so one
     * section can map several view types to different layouts.
     */
    private int resolveLayoutRes(int position, int viewType) {
        int sectionType = getSectionType(position);

        if (sectionType == SECTION_HEADER) {
            return getHeaderLayoutRes(viewType);
        } else if (sectionType == SECTION_FOOTER) {
            return getFooterLayoutRes(viewType);
        } else if (sectionType == SECTION_CHILD) {
            return getChildLayoutRes(viewType);
        }

        return 0;
    }

    /**
     * Discards all records and queries the subclass again for each group, so the cache reflects
     * whatever the abstract methods return now.
     */
    private void rebuildItems() {
        items.clear();
        final int groupCount = getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            items.add(new ParticipantItem(hasHeader(i), hasFooter(i), getChildCount(i)));
        }
        dirty = false;
    }

    /**
     * Caches groups groupStartIndex up to but excluding groupEndIndex and announces them as flat
     * rows. With existing spans [3, 2] and one new group of span 4 at index 1, position is 3 and
     * itemCount is 4. Rows 3 to 6 are reported inserted and every row from 7 on is reported
     * changed.
     */
    public void insertItems(final int groupStartIndex, final int groupEndIndex) {
        ArrayList<ParticipantItem> newItems = new ArrayList<>();
        for (int i = groupStartIndex; i < groupEndIndex; ++i) {
            newItems.add(new ParticipantItem(hasHeader(i), hasFooter(i), getChildCount(i)));
        }

        int firstPosition = groupStartIndex;

        if (groupStartIndex < items.size()) {
            items.addAll(groupStartIndex, newItems);
        } else {
            items.addAll(newItems);
            // When appending past the end, firstPosition becomes the index where the groups
            // actually landed rather than the requested index.
            firstPosition = items.size() - newItems.size();
        }

        int position = countSpan(0, firstPosition);
        int itemCount = countSpan(firstPosition, newItems.size());
        if (itemCount > 0) {
            notifyItemRangeInserted(position, itemCount);

            // Later rows keep their content but now belong to higher group numbers, so they are
            // rebound to refresh the group captured in their click listeners. The insert notice
            // has already marked the cache dirty, so getItemCount here rebuilds it first.
            notifyItemRangeChanged(position + itemCount, getItemCount() - position - itemCount);
        }
    }

    // Each group is laid out as an optional header, its children, then an optional footer.
    public int getSectionType(int position) {
        final int size = items.size();
        int lastItemPos = 0;

        for (int i = 0; i < size; ++i) {
            ParticipantItem item = items.get(i);

            // lastItemPos counts rows seen so far, and the pre-increment claims the header row
            // before comparing. With a header and two children, position 0 is the header and
            // positions 1 and 2 fall to the child check.
            if (item.hasHeader() && position < ++lastItemPos) {
                return SECTION_HEADER;
            }

            lastItemPos += item.getChildCount();
            if (position < lastItemPos) {
                return SECTION_CHILD;
            }

            if (item.hasFooter() && position < ++lastItemPos) {
                return SECTION_FOOTER;
            }
        }

        // Positions past the last row, and any position when there are no groups, fall back to the
        // header section.
        return SECTION_HEADER;
    }

    @Override
    public void onBindViewHolder(final ParticipantViewHolder holder, int position) {
        int sectionType = getSectionType(position);
        // Group and child are computed once per bind and captured by the click listeners, so they
        // stay fixed until the row is rebound.
        final int group = getGroupForPosition(position);

        if (sectionType == SECTION_HEADER) {
            if (headerClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (headerClickListener != null) {
                            headerClickListener.onHeaderClick(ExpandableAdapter.this, holder, group);
                        }
                    }
                });
            }

            bindHeaderView(holder, group);
        } else if (sectionType == SECTION_FOOTER) {
            if (footerClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (footerClickListener != null) {
                            footerClickListener.onFooterClick(ExpandableAdapter.this, holder, group);
                        }
                    }
                });
            }

            bindFooterView(holder, group);
        } else if (sectionType == SECTION_CHILD) {
            final int child = getChildIndexInGroup(group, position);

            if (childButtonClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (childButtonClickListener != null) {
                            childButtonClickListener.onChildButtonClick(
                                    ExpandableAdapter.this, holder, group, child, v);
                        }
                    }
                });
            }

            bindChildView(holder, group, child);
        }
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No position is passed here, so the layout is chosen from lastPosition, recorded by the
        // preceding getItemViewType call.
        View view = LayoutInflater.from(context).inflate(
                resolveLayoutRes(lastPosition, viewType),
                parent, false);

        return new ParticipantViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Rebuilding here keeps the cache current whenever RecyclerView reads the count after a
        // notification.
        if (dirty) {
            rebuildItems();
        }
        return totalSpan();
    }

    @Override
    public int getItemViewType(int position) {
        lastPosition = position;

        final int group = getGroupForPosition(position);
        int sectionType = getSectionType(position);

        if (sectionType == SECTION_HEADER) {
            return getHeaderViewType(group);
        } else if (sectionType == SECTION_FOOTER) {
            return getFooterViewType(group);
        } else if (sectionType == SECTION_CHILD) {
            return getChildViewType(group, getChildIndexInGroup(group, position));
        }

        return super.getItemViewType(position);
    }

    public void refresh() {
        // dirty is set before notifying so the count requested in response rebuilds the cache.
        dirty = true;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Builds the cache when the adapter is attached.
        rebuildItems();
    }

    /**
     * Rows a group occupies: its children plus one each for header and footer. An index past the
     * cache yields 0.
     */
    public int getItemSpan(int position) {
        int itemCount = 0;
        if (position < items.size()) {
            ParticipantItem item = items.get(position);
            itemCount = item.getChildCount();
            if (item.hasHeader()) {
                ++itemCount;
            }
            if (item.hasFooter()) {
                ++itemCount;
            }

        }

        return itemCount;
    }

    /**
     * Sums spans of groupCount groups starting at group index startPosition, stopping at the cache
     * end, so countSpan(0, g) is the flat position where group g begins.
     */
    public int countSpan(int startPosition, int groupCount) {
        int itemCount = 0;
        int size = items.size();
        for (int i = startPosition; i < size && i < startPosition + groupCount; ++i) {
            itemCount += getItemSpan(i);
        }
        return itemCount;
    }

    public int getChildIndexInGroup(int group, int position) {
        if (group < items.size()) {
            int position_span = countSpan(0, group + 1);
            ParticipantItem item = items.get(group);

            // part_index is how far position lies before the end of the group. For group 0 with a
            // header, three children and a footer, the span is 5. Position 1 gives part_index 4
            // and child 3 - 4 + 1 = 0, position 3 gives child 2, and the header at 0 gives -1.
            int part_index = position_span - position;
            int child = item.getChildCount() - part_index + (item.hasFooter() ? 1 : 0);
            if (child >= 0) {
                return child;
            }
        }
        return -1;
    }

    /**
     * Accumulates spans until position falls inside one; returns -1 past the last row.
     */
    public int getGroupForPosition(int position) {
        final int size = items.size();
        int itemCount = 0;
        for (int i = 0; i < size; ++i) {
            itemCount += getItemSpan(i);
            if (position < itemCount) {
                return i;
            }
        }
        return -1;
    }

    public abstract void bindChildView(ParticipantViewHolder holder, int group, int location);

    public abstract void bindFooterView(ParticipantViewHolder holder, int group);

    public abstract void bindHeaderView(ParticipantViewHolder holder, int group);

    public abstract int getChildCount(int group);

    public abstract int getChildLayoutRes(int viewType);

    /**
     * Default child view type; overriding this and its header and footer counterparts lets one
     * section use several layouts.
     */
    public int getChildViewType(int group, int location) {
        return SECTION_CHILD;
    }

    public abstract int getFooterLayoutRes(int viewType);

    public int getFooterViewType(int group) {
        return SECTION_FOOTER;
    }

    public abstract int getGroupCount();

    public abstract int getHeaderLayoutRes(int viewType);

    public int getHeaderViewType(int group) {
        return SECTION_HEADER;
    }

    /*****************************************
     * ChildButtonClickListener
     *****************************************/

    public abstract boolean hasFooter(int group);

    public abstract boolean hasHeader(int group);

    /**
     * Called on a click anywhere in a child row; button is the row's item view.
     */
    public interface ChildButtonClickListener {

        void onChildButtonClick(ExpandableAdapter adapter, ParticipantViewHolder holder, int group, int position, View button);
    }

    private ChildButtonClickListener childButtonClickListener;

    public void setChildButtonClickListener(ChildButtonClickListener listener) {
        childButtonClickListener = listener;
    }

    /*****************************************
     * HeaderClickListener
     *****************************************/

    public interface HeaderClickListener {

        void onHeaderClick(ExpandableAdapter adapter, ParticipantViewHolder holder, int group);
    }

    private HeaderClickListener headerClickListener;

    /*****************************************
     * FooterClickListener
     *****************************************/

    public interface FooterClickListener {

        void onFooterClick(ExpandableAdapter adapter, ParticipantViewHolder holder, int group);
    }

    private FooterClickListener footerClickListener;

    /**
     * Total flat rows across all cached groups.
     */
    private int totalSpan() {
        return countSpan(0, items.size());
    }

    /*****************************************
     * DataSetDirtyObserver
     *****************************************/

    class DataSetDirtyObserver extends RecyclerView.AdapterDataObserver {

        /**
         * Every change kind, with or without payload, only flags the cache; the rebuild waits for
         * the next getItemCount.
         */
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            dirty = true;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onChanged() {
            dirty = true;
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            dirty = true;
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            dirty = true;
        }
    }
}
