/*
 * RecyclerView adapter base with filtering over two lists: originalItems holds every item and
 * items holds the ones shown. Subclasses decide what matches through matchesFilter. The lazily
 * created Filter records its prefix as filterText and copies originalItems under lock. It keeps
 * the matching entries on the worker thread, then swaps items and notifies on the main thread.
 */
package com.belrazo.binder.ui.base;

import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterableRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable {
    protected Filter filter;
    /**
     * The constructor makes this non-null, so the copy from items in performFiltering runs only if
     * a subclass sets it to null.
     */
    protected List<T> originalItems;
    protected List<T> items;
    protected final Object lock = new Object();
    protected CharSequence filterText;

    protected abstract boolean matchesFilter(T t);

    public FilterableRecyclerAdapter() {
        originalItems = new ArrayList<>();
        items = new ArrayList<>();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence prefix) {
                    // Stored from the worker thread before matching, so matchesFilter and later
                    // add calls see the prefix being applied.
                    filterText = prefix;
                    FilterResults results = new FilterResults();

                    if (originalItems == null) {
                        synchronized (lock) {
                            originalItems = new ArrayList<>(items);
                        }
                    }

                    // A null or empty prefix shows every item.
                    if (prefix == null || prefix.length() == 0) {
                        List<T> list;
                        synchronized (lock) {
                            list = new ArrayList<>(originalItems);
                        }
                        results.values = list;
                        results.count = list.size();
                    } else {
                        final List<T> values;
                        synchronized (lock) {
                            values = new ArrayList<T>(originalItems);
                        }

                        final ArrayList<T> newValues = new ArrayList<T>();

                        for (int i = 0; i < values.size(); i++) {
                            final T value = values.get(i);

                            if (matchesFilter(value)) {
                                newValues.add(value);
                            }
                        }

                        results.values = newValues;
                        results.count = newValues.size();
                    }

                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    items = (List<T>) results.values;
                    // Always a full notify, even when nothing matches.
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    public T getItem(int position) {
        // Returns null for a position outside the shown list instead of throwing.
        if (items != null && items.size() > position && position >= 0) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * An item that fails the current filter goes only into originalItems. Neither add nor clear
     * notifies the adapter.
     */
    public void add(T object) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.add(object);
            }
            if (items != null) {
                if (matchesFilter(object)) {
                    items.add(object);
                }
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.clear();
            }
            if (items != null) {
                items.clear();
            }
        }
    }

    /**
     * The next filter pass overwrites this with the prefix it is given.
     */
    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }
}
