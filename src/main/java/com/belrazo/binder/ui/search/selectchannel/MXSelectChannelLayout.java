/*
 * Wraps a horizontal RecyclerView over a BinderListAdapter in a LinearLayout that hides itself
 * whenever the adapter holds no binders. The adapter is built and watched in init, which the
 * constructor calls. Every add or remove goes through the adapter, whose change notice reaches the
 * observer here; the observer sets visibility and then calls the contacts listener. Null binders
 * or lists are logged and ignored.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.widget.EdgeSpacingDecoration;
import com.belrazo.mepsdk.R;

import java.util.List;

public class MXSelectChannelLayout extends LinearLayout {
    private BinderListAdapter adapter;
    private RecyclerView recyclerView;
    private OnContactsChangedListener contactsListener;

    public MXSelectChannelLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        adapter = new BinderListAdapter();
        // The observer field is already set here, since instance field initializers run before the
        // constructor body that calls init.
        adapter.registerAdapterDataObserver(adapterDataObserver);

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        // Edge spacing uses dimen_16 for all three sizes; the list is added with LinearLayout
        // default params.
        recyclerView.addItemDecoration(new EdgeSpacingDecoration(getContext(), R.dimen.dimen_16, R.dimen.dimen_16, R.dimen.dimen_16));
        addView(recyclerView);
    }

    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // GONE when empty, so the strip takes no space; for example, removing the only binder
            // hides the layout. Only onChanged is overridden, which matches the adapter's use of
            // notifyDataSetChanged.
            setVisibility(adapter.getItemCount() == 0 ? GONE : VISIBLE);
            if (contactsListener != null) {
                contactsListener.onContactsChanged();
            }
        }
    };

    public void addBinder(UserBinder binder) {
        if (binder == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }
        if (adapter != null) {
            adapter.addBinder(binder);
        }
    }

    public void addBinders(List<UserBinder> binders) {
        if (binders == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }
        if (adapter != null) {
            adapter.addBinders(binders);
        }
    }

    public void removeBinder(UserBinder binder) {
        if (binder == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }
        if (adapter != null) {
            adapter.removeBinder(binder);
        }
    }

    public int getItemCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /**
     * Passed straight to the adapter, whose remove button calls it before dropping the binder.
     */
    public void setOnBinderItemListener(BinderListAdapter.OnBinderSelectedListener listener) {
        if (adapter != null) {
            adapter.setBinderListener(listener);
        }
    }

    public void setOnContactsListener(OnContactsChangedListener listener) {
        this.contactsListener = listener;
    }

    public interface OnContactsChangedListener {
        /**
         * Called whenever the list of selected binders changes.
         */
        void onContactsChanged();
    }
}
