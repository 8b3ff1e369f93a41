package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An {@code ArrayListAdapter} is a {@code BaseAdapter} that is backed by a list of
 * arbitrary objects. Subclasses create and bind the item views.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {
    private Context context;

    private int dropDownResId;

    private int viewResId;

    protected LayoutInflater inflater;

    /**
     * Mutators write to backingList whenever it is non-null and to items otherwise, while getCount
     * and getItem always read items.
     */
    protected ArrayList<T> backingList;
    protected List<T> items;

    /**
     * Only list mutations take this lock; the change notification is sent after it is released.
     */
    protected final Object lock = new Object();

    /**
     * Starts true, and every notifyDataSetChanged() sets it back to true.
     */
    private boolean notifyOnChange = true;

    public ArrayListAdapter(Context context) {
        // Starts with an empty list and resource id 0 for both the item view and the drop-down
        // view, so newView receives rId 0.
        init(context, 0, new ArrayList<T>());
    }
       
    /**
     * Called for every row on each getView or getDropDownView, for recycled and new views alike.
     */
    protected abstract void bindView(View view, final Context context, int position);

    /**
     * Called only when there is no convertView to reuse; rId is the row or drop-down resource id.
     */
    protected abstract View newView(final Context context, final int position, ViewGroup parent, int rId);

    @SuppressWarnings("unchecked")
    public void add(T object) {
        synchronized (lock) {
            if (backingList != null) {
                backingList.add(object);
            } else {
                items.add(object);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public void addAll(Collection<? extends T> collection) {
        synchronized (lock) {
            if (backingList != null) {
                backingList.addAll(collection);
            } else {
                items.addAll(collection);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    public void clear() {
        synchronized (lock) {
            if (backingList != null) {
                backingList.clear();
            } else {
                items.clear();
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    public Context getContext2() {
        return context;
    }

    public int getCount() {
        return items.size();
    }

    public T getItem(int position) {
        // Positions at or past the end return null; negative positions still reach items.get.
        if (position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getOrCreateView(position, convertView, parent, dropDownResId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(final int position) {
        // The id is the position, so an item's id changes when items are inserted, removed or
        // sorted.
        return position;
    }

    /*
     * Identical to Adapter#getView(int, View, ViewGroup).
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return getOrCreateView(position, convertView, parent, viewResId);
    }

    private View getOrCreateView(final int position,
                                 final View convertView,
                                 final ViewGroup parent, int rId) {
        View view;
        // A recycled view is reused as it is and then rebound below.
        if (convertView != null) {
            view = convertView;
        } else {
            view = newView(context, position, parent, rId );
        }
        bindView(view, context, position);

        return view;
    }

    private void init(Context context, int textViewResourceId, List<T> objects) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dropDownResId = textViewResourceId;
        viewResId =  textViewResourceId;
        items = objects;
    }

    @SuppressWarnings("unchecked")
    public void remove(T object) {
        synchronized (lock) {
            if (backingList != null) {
                // List.remove(Object) drops only the first equal element; a missing element
                // changes nothing but still notifies.
                backingList.remove(object);
            } else {
                items.remove(object);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Control whether methods that change the list ({@link #addAll}, {@link #add}, {@link #remove},
     * {@link #clear}, {@link #sort}) automatically call {@link #notifyDataSetChanged()}. If set to false caller
     * must manually call notifyDataSetChanged() to have the changes reflected in the attached
     * view. The default is true, and calling notifyDataSetChanged() resets the flag to true.
     *
     * @param notifyOnChange if true, modifications to the list will automatically call
     *            {@link #notifyDataSetChanged()}
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * Sorts the content of this adapter using the specified comparator.
     *
     * @param comparator The comparator used to sort the objects contained in this adapter.
     */
    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (backingList != null) {
                // Collections.sort is stable, so elements the comparator treats as equal keep
                // their order.
                Collections.sort(backingList, comparator);
            } else {
                Collections.sort(items, comparator);
            }
        }
        if (notifyOnChange)
            notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // One manual notification brings back automatic notification, so setNotifyOnChange(false)
        // lasts only until the next notifyDataSetChanged().
        notifyOnChange = true;
    }
}
