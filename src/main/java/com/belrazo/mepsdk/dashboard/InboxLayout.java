/*
 * Custom FrameLayout that shows the user's inbox binders in a vertical RecyclerView and hides
 * itself when there are none. The layout inflated in init must contain recyclerview_inbox.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.List;

import app.binders.InboxAdapter;

public class InboxLayout extends FrameLayout {
    private View inboxView;
    private RecyclerView inboxRecyclerView;
    private InboxAdapter inboxAdapter;

    public InboxLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as the root attaches the layout, so inboxView is the InboxLayout
        // itself and its visibility toggles the whole view.
        inboxView = LayoutInflater.from(context).inflate(R.layout.dashboard_indox_layout, this);
        inboxRecyclerView = inboxView.findViewById(R.id.recyclerview_inbox);
        inboxRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        inboxAdapter = new InboxAdapter(context);
        inboxRecyclerView.setAdapter(inboxAdapter);
    }

    /**
     * A null or empty list only hides the view; the adapter keeps its previous binders.
     */
    public void setInboxBinders(List<UserBinder> inboxBinders) {
        if (inboxBinders != null && inboxBinders.size() > 0) {
            inboxView.setVisibility(VISIBLE);
            inboxAdapter.setBinders(inboxBinders);
            inboxAdapter.notifyDataSetChanged();
        } else {
            inboxView.setVisibility(GONE);
        }
    }
}
