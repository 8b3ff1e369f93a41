/*
 * Horizontal strip listing the contacts picked so far. The selection is pushed in through
 * handleContactClick, which adds or removes the contact in a ContactAdapter. A data observer on
 * that adapter hides the strip when it is empty and forwards each change to an optional listener.
 * release must be called when the layout is finished, to unregister that observer.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.ContactAdapter;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import contacts.invite.ContactSelectCallbacks;

public class MXAddMemberLayout extends LinearLayout {

    private ContactAdapter adapter;
    private RecyclerView recyclerView;

    private OnContactsListener listener;

    /**
     * Only onChanged is overridden. The item-range callbacks (insert, remove, move) do nothing, so
     * visibility and the listener update only when the adapter reports a full data change.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Visibility is set only inside this callback. Until the first change notification,
            // the layout keeps the visibility given in XML, even though the adapter starts empty.
            setVisibility(adapter.getItemCount() == 0 ? GONE : VISIBLE);
            if(listener != null) {
                listener.onContactsChanged();
            }
        }
    };

    public MXAddMemberLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Created in the constructor, so the null checks in later methods only matter if code that
        // runs during construction calls them early.
        adapter = new ContactAdapter(getContext());
        // Registered before the adapter is attached to the RecyclerView, so notifications sent
        // during attachment also reach the observer.
        adapter.registerAdapterDataObserver(dataObserver);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration(getContext(), R.dimen.contact_item_start_spacing,  R.dimen.contact_item_end_spacing,  R.dimen.contact_item_horizontal_spacing));
        addView(recyclerView);
    }

    public void handleContactClick(ContactInfo contact) {
        if (contact == null) {
            Log.w("MXAddMemberLayout", "onContactItemClick: invalid contact!");
            return;
        }
        // The contact's own selected flag decides the action: true adds it to the strip, false
        // removes it. The flag must be set before this call.
        if (contact.isSelected()) {
            adapter.addContact(contact);
        } else {
            adapter.removeContact(contact);
        }
    }

    public void release() {
        if(adapter != null) {
            // The adapter keeps a reference to the observer until this runs.
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
    }

    public int getItemCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    public int getMembersCount() {
        return adapter != null ? adapter.getTotalCount() : 0;
    }

    public void setContactListController(ContactSelectCallbacks controller) {
        if(adapter != null) {
            adapter.setListener(controller);
        }
    }

    public void setOnContactsListener(OnContactsListener listener) {
        this.listener = listener;
    }

    public interface OnContactsListener {
        void onContactsChanged();
    }
}
