/*
 * List adapter with text filtering that keeps two lists: items holds the rows shown and
 * originalItems holds the full set. originalItems stays null until the first filter pass copies
 * items into it. add, addAll, clear and sort change both lists under lock, and add only to items
 * what matches the current filterText. applyFilter runs ListFilter, which copies originalItems,
 * keeps the matching entries on a worker thread and swaps items in on publish. Subclasses create
 * and bind the row views.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.belrazo.binder.model.entity.EntityBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 支持搜索功能的Adapter
 */

public abstract class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {

    private Context context;
    protected LayoutInflater inflater;
    private int viewResource;
    private int dropDownResource;
    /**
     * Created lazily by getFilter and then reused.
     */
    protected Filter filter;
    /**
     * The text every match is tested against. The prefix handed to the filter only decides whether
     * filtering happens at all.
     */
    protected CharSequence filterText;

    protected List<T> items;
    /**
     * Null until ListFilter first runs, so until then add and addAll change only items.
     */
    protected ArrayList<T> originalItems;

    protected final Object lock = new Object();
    /**
     * Setting this to false through setNotifyOnChange batches changes without notifying. The next
     * notifyDataSetChanged call sets it back to true.
     */
    private boolean notifyOnChange = true;

    protected abstract View newView(Context context, int position, ViewGroup parent, int resource);

    protected abstract void bindView(View view, Context context, int position);

    public FilterableArrayAdapter(Context context) {
        this.init(context, 0, new ArrayList<T>());
    }

    protected CharSequence convertToText(Object value) {
        return (value == null) ? "" : value.toString();
    }

    public int getCount() {
        return items.size();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, dropDownResource);
    }

    public T getItem(int arg0) {
        return items.get(arg0);
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, viewResource);
    }

    /**
     * A recycled convertView is reused without checking which resource built it, and every row is
     * rebound.
     */
    private View getViewInternal(int position, View convertView, ViewGroup parent,
                                 int resource) {
        View view;
        if (convertView == null) {
            view = newView(context, position, parent, resource);
        } else {
            view = convertView;
        }
        bindView(view, context, position);
        return view;
    }

    private void init(Context context, int textViewResourceId, List<T> objects) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The constructor passes 0, so newView receives 0 as the resource for both normal and
        // drop-down rows.
        dropDownResource = viewResource = textViewResourceId;
        this.items = objects;
    }

    /**
     * Lists with fewer than two entries are already in order.
     */
    private void sortItems(List<T> items, Comparator<? super T> comparator) {
        if (items == null || items.size() < 2) {
            return;
        }

        // Entities get caching enabled while they are being sorted.
        boolean mxEntity = items.isEmpty() ? false : (items.get(0) instanceof EntityBase);
        if (mxEntity) {
            for (T item : items) {
                ((EntityBase) item).setCacheEnabled(true);
            }
        }

        // Collections.sort is stable, so equal elements keep their relative order.
        Collections.sort(items, comparator);

        if (mxEntity) {
            for (T item : items) {
                ((EntityBase) item).setCacheEnabled(false);
            }
        }
    }

    public void add(T object) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.add(object);
            }
            if (items != null) {
                // When originalItems exists, an item that fails the current filter is kept there
                // only and appears once the filter is cleared.
                if (matchesFilter(object)) {
                    items.add(object);
                }
            }
        }
        if (notifyOnChange) notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> c) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.addAll(c);
            }
            if (items != null) {
                for (T object : c) {
                    if (matchesFilter(object)) {
                        items.add(object);
                    }
                }
            }
        }
        if (notifyOnChange) notifyDataSetChanged();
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
        if (notifyOnChange) notifyDataSetChanged();
    }

    /**
     * Reruns the filter with the stored text, for example after setFilterText.
     */
    public void applyFilter() {
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(filterText);
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ListFilter();
        }
        return filter;
    }

    protected boolean matchesFilter(T t) {
        // A null or empty filter text accepts every item.
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        String text = t.toString();
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Case-insensitive prefix test in the English locale. With filterText "ab", an item whose
        // toString is "Abc" matches and one whose toString is "cab" does not.
        return text.toLowerCase(Locale.ENGLISH).startsWith(filterText.toString().toLowerCase(Locale.ENGLISH));
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (originalItems != null) {
                sortItems(originalItems, comparator);
            }
            if (items != null) {
                sortItems(items, comparator);
            }
        }
        if (notifyOnChange) notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Also turns automatic notification back on, ending any batch started with
        // setNotifyOnChange(false).
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    private class ListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<T>(items);
                }
            }

            // A null or empty prefix restores a copy of the full list.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<T>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<T> values;
                synchronized (lock) {
                    values = new ArrayList<T>(originalItems);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<T>();

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    @SuppressWarnings("unused")
                    final String valueText = value.toString();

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
            // publishResults runs on the main thread, and items becomes the filtered copy, which
            // later add calls extend.
            items = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                // With no matches, the adapter reports its data as invalid rather than changed.
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Supplies the text that a filtering view such as AutoCompleteTextView shows for a
            // chosen result.
            return convertToText(resultValue);
        }
    }

}
