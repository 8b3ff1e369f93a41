/*
 * Backs a list of chosen binders, each shown as a name with a remove button. The add and remove
 * methods change the list and then call notifyDataSetChanged, so any registered data observer
 * hears of every change through onChanged. A tap on a row's remove button reports that binder to
 * the listener first and then drops it from the list.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

import app.util.BinderUtil2;

public class BinderListAdapter extends RecyclerView.Adapter<BinderListAdapter.BinderViewHolder> {
    /**
     * Own list of shown binders; addBinders copies the given elements in, so later changes to the
     * caller's list are not seen here.
     */
    private List<UserBinder> binders = new ArrayList<>();
    private OnBinderSelectedListener binderListener;

    public void addBinder(UserBinder binder) {
        binders.add(binder);
        notifyDataSetChanged();
    }

    public void addBinders(List<UserBinder> binders) {
        this.binders.addAll(binders);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BinderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_channel_item, parent, false);
        return new BinderViewHolder(view);
    }

    public void removeBinder(UserBinder binder) {
        // Removes the first entry equal to binder by equals; a binder not in the list leaves it
        // unchanged but still fires a change notification.
        binders.remove(binder);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    @Override
    public void onBindViewHolder(@NonNull BinderViewHolder holder, int position) {
        holder.bind(binders.get(position));
    }

    class BinderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        private ImageView removeButton;

        public BinderViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_name);
            removeButton = view.findViewById(R.id.btn_remove);
            removeButton.setOnClickListener(this);
        }

        public void bind(UserBinder binder) {
            nameView.setText(BinderUtil2.getBinderDisplayName(binder));
            // The tag holds the binder bound most recently, so after recycling a tap resolves to
            // the row now shown, not the one first bound to this holder.
            removeButton.setTag(binder);
        }

        @Override
        public void onClick(View view) {
            UserBinder binder = (UserBinder) view.getTag();
            // The listener runs before removal, so it still sees the binder in this list; with no
            // listener the row is removed all the same.
            if (binderListener != null) {
                binderListener.onBinderSelected(binder);
            }

            removeBinder(binder);
        }
    }

    public void setBinderListener(OnBinderSelectedListener binderListener) {
        this.binderListener = binderListener;
    }

    interface OnBinderSelectedListener {
        void onBinderSelected(UserBinder binder);
    }
}
