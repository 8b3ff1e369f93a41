/*
 * List adapter with keyword search over two lists: allItems holds every entry and displayedItems
 * holds the ones shown. Subclasses decide what matches through matchesFilter. Mutators change
 * allItems under lock and then call refresh, which rebuilds displayedItems from allItems and
 * reapplies the last keyword, so the display follows the stored filter. Positions used by getItem,
 * indexOf and the views refer to displayedItems.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchableArrayAdapter<T> extends BaseAdapter {

    private static final String TAG = SearchableArrayAdapter.class.getSimpleName();
    private Context context;
    protected LayoutInflater inflater;
    private int viewResource;
    private int dropDownResource;

    protected List<T> displayedItems = null;
    /**
     * The list given to init, changed in place by add, insert, remove and clear.
     */
    protected List<T> allItems = null;

    protected final Object lock = new Object();

    /**
     * The last non-null keyword, or null when no filter has been set.
     */
    private String filterText = null;

    public abstract boolean matchesFilter(T item, String keyword);

    protected abstract View newView(Context context, int position, ViewGroup parent, int resource);

    protected abstract void bindView(View view, Context context, int position);

    public SearchableArrayAdapter(Context context) {
        this.init(context, 0, new ArrayList<T>());
    }

    @Override
    public int getCount() {
        return displayedItems.size();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, dropDownResource);
    }

    @Override
    public T getItem(int pos) {
        // Out-of-range positions return null instead of throwing.
        if (pos < 0 || pos >= displayedItems.size()) {
            return null;
        }
        return displayedItems.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, viewResource);
    }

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
        // With a null context nothing is set, so both lists stay null.
        if (context == null) {
            return;
        }
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dropDownResource = viewResource = textViewResourceId;
        allItems = objects;
        displayedItems = new ArrayList<T>();
        if (allItems != null) {
            displayedItems.addAll(allItems);
        }
    }

    public void add(T object) {
        synchronized (lock) {
            allItems.add(object);
        }
        refresh();
    }

    public void clear() {
        synchronized (lock) {
            allItems.clear();
        }
        refresh();
    }

    public void applyFilter(String keyword) {
        // Returns when there is neither a stored nor a new keyword, leaving displayedItems as
        // refresh built it.
        if (TextUtils.isEmpty(filterText) && TextUtils.isEmpty(keyword)) {
            return;
        }
        // A null keyword with a stored one leaves the current display and the stored filter
        // unchanged.
        if (keyword != null) {
            filterText = keyword;
            List<T> toBeRemovedList = new ArrayList<>();
            displayedItems.clear();
            displayedItems.addAll(allItems);
            for (T t : displayedItems) {
                if (!matchesFilter(t, keyword)) {
                    toBeRemovedList.add(t);
                }
            }
            // removeAll matches by equals, so every displayed copy of a rejected item is removed.
            displayedItems.removeAll(toBeRemovedList);
        }
    }

    public Context getContext() {
        return context;
    }

    public int indexOf(T object) {
        return displayedItems.indexOf(object);
    }

    public void insert(T object, int index) {
        synchronized (lock) {
            // index counts positions in allItems, not in the displayed order. It must lie between
            // 0 and the size of allItems, or List.add throws.
            allItems.add(index, object);
        }
        refresh();
    }

    public void remove(T object) {
        synchronized (lock) {
            // Removes only the first entry equal to object.
            allItems.remove(object);
        }
        refresh();
    }

    public void refresh() {
        // Example: with keyword "a" stored and allItems [apple, pear], adding avocado rebuilds the
        // display as [apple, pear, avocado], then filters it down to the entries the subclass
        // accepts.
        synchronized (lock) {
            displayedItems.clear();
            displayedItems.addAll(allItems);
            this.applyFilter(filterText);
        }
    }
}
