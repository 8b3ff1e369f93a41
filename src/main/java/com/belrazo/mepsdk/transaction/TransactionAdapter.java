/*
 * Shows a list of transactions as rendered cards and, in selection mode, lets the user tick rows,
 * keeping the ticked entries in its own selection list. setTransactions stores and reorders the
 * rows newest first, and onBindViewHolder builds each row's card from JSON and wires the checkbox
 * and row clicks that toggle the selection. Rows that have a pending task at the step found for
 * them stay disabled in selection mode, and they are left out of both the selectable count and the
 * returned selection. Each toggle calls back the SelectionListener so its owner can recompute
 * totals.
 */
package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.mepsdk.R;

import app.binder.process.TransactionProcessor;
import app.deeplink.BinderTransactionUtils;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>
{
    /**
     * Null until setTransactions is first called; getItemCount reports 0 and the count method
     * returns 0 in that state.
     */
    private List<UserBinderTransaction> transactions;
    /**
     * Matched with contains and remove, so membership follows the entity's own equality. After
     * selectAll it can hold rows with a pending task, which are filtered out on read.
     */
    private List<UserBinderTransaction> selectedTransactions = new ArrayList<>();
    private Context context;
    private boolean selectionMode = false;
    private SelectionListener listener;

    public TransactionAdapter(Context context, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void clearSelection() {
        if (selectedTransactions == null) {
            selectedTransactions = new ArrayList<>();
        }
        selectedTransactions.clear();
    }

    /**
     * Counts the rows that pass the same pending-task check used in getSelectedTransactions; the
     * owner compares it with the selection size to decide whether select-all should act as
     * deselect-all.
     */
    public int countSelectableTransactions() {
        if (transactions == null) {
            return 0;
        }
        List<UserBinderTransaction> selectableList = new ArrayList<>();
        for (UserBinderTransaction transaction : transactions) {
            if (!TransactionProcessor.getInstance().hasPendingTask(transaction, BinderTransactionUtils.findMySequentialStep(transaction))) {
                selectableList.add(transaction);
            }
        }
        return selectableList.size();
    }

    /**
     * Adds every row, including ones with a pending task; those stay in the list but are dropped
     * by getSelectedTransactions.
     */
    public void selectAll() {
        if (selectedTransactions == null) {
            selectedTransactions = new ArrayList<>();
        }
        selectedTransactions.clear();
        if (transactions != null) {
            selectedTransactions.addAll(transactions);
        }
    }

    /**
     * Returns a new list holding only the selected rows with no pending task at their step, so the
     * caller can keep it after clearSelection empties the internal list.
     */
    public List<UserBinderTransaction> getSelectedTransactions()
    {
        if (selectedTransactions == null) {
            selectedTransactions = new ArrayList<>();
        }

        List<UserBinderTransaction> selectableList = new ArrayList<>();
        for (UserBinderTransaction selected : selectedTransactions){
            if (!TransactionProcessor.getInstance().hasPendingTask(selected, BinderTransactionUtils.findMySequentialStep(selected))) {
                selectableList.add(selected);
            }
        }

        return selectableList;
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_transaction_actions_item, parent, false);
        return new TransactionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position)
    {
        UserBinderTransaction transaction = transactions.get(position);
        String listViewCard = transaction.getListView();
        // A row without a card string shows no card, but the rest of the row is still bound, so a
        // recycled holder keeps nothing of what it showed before.
        if (StringUtils.isEmpty(listViewCard)) {
            holder.cardRoot.removeAllViews();
        } else {
            // The card string must be a JSON array; each element is mapped to a ComponentEntity in
            // order, and a string that is not an array makes getAsJsonArray throw.
            JsonArray cardNodes = new JsonParser().parse(listViewCard).getAsJsonArray();
            Gson cardMapper = new Gson();
            ArrayList<ComponentEntity> components = new ArrayList<>();
            for (JsonElement cardNode : cardNodes) {
                ComponentEntity entity = cardMapper.fromJson(cardNode, ComponentEntity.class);
                components.add(entity);
            }
            if (!components.isEmpty()) {
                ComponentEntity firstEntity = components.get(0);
                String id = firstEntity.getId();
                // Only the first component is checked; when its id matches this fixed id its label
                // is replaced with the unread feed count, for example 3 becomes the label "3".
                if (id.equals("BE4")) {
                    firstEntity.setLabel(String.valueOf(transaction.getUnreadFeedCount()));
                }
            }
            View card = CardsFactory.createItemView(context, components, true, null);
            // Old views are removed before adding, so a recycled holder shows exactly one card.
            holder.cardRoot.removeAllViews();
            holder.cardRoot.addView(card);
        }

        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The bound position is kept in the tag and read back by the click listeners, so they act
        // on whatever row the holder currently shows.
        holder.checkBox.setTag(position);

        // Checked and enabled states are only refreshed in selection mode. Outside it the checkbox
        // is hidden and the row is enabled.
        if (selectionMode) {
            // A row with a pending task is disabled and unchecked even if selectAll put it in the
            // selection; a disabled view does not fire its click listener, so the row can't be
            // toggled.
            if (TransactionProcessor.getInstance().hasPendingTask(transaction, BinderTransactionUtils.findMySequentialStep(transaction))) {
                holder.itemView.setEnabled(false);
                holder.checkBox.setEnabled(false);
                holder.checkBox.setChecked(false);
            } else {
                holder.itemView.setEnabled(true);
                holder.checkBox.setEnabled(true);
                if (selectedTransactions.contains(transaction)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        } else {
            holder.itemView.setEnabled(true);
        }


        // A CheckBox flips its own checked state on click, so only the selection and totals are
        // updated here and the row is not rebound.
        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int pos = (int) v.getTag();
                UserBinderTransaction trans = transactions.get(pos);
                if (selectedTransactions.contains(trans)) {
                    selectedTransactions.remove(trans);
                } else { //add
                    selectedTransactions.add(trans);
                }
                if (listener != null) {
                    listener.updateTotals();
                }
            }
        });
        if (holder.unreadView != null) {
            holder.unreadView.setVisibility(transaction.isAccessedBeforeCreated() ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int pos = (int) v.getTag();
                UserBinderTransaction trans = transactions.get(pos);
                // In selection mode a row click toggles the entry just as the checkbox does, then
                // notifyItemChanged rebinds the row so the checkbox shows the new state; outside
                // it the click opens the transaction's detail.
                if (selectionMode) {
                    if (selectedTransactions.contains(trans)) {
                        selectedTransactions.remove(trans);
                    } else { //add
                        selectedTransactions.add(trans);
                    }
                    if (listener != null) {
                        listener.updateTotals();
                    }
                    notifyItemChanged(pos);
                } else {
                    BinderTransactionUtils.openTransactionDetail(context, trans);
                }
            }
        });
    }

    /**
     * Sorts the given list itself, so the caller's list is reordered too, and it must not be null.
     * The selection is not touched, so previously selected entries remain selected.
     */
    public void setTransactions(List<UserBinderTransaction> transactions)
    {
        this.transactions = transactions;
        sortByUpdatedTime();
        notifyDataSetChanged();
    }

    private void sortByUpdatedTime() {
        Collections.sort(transactions, updatedTimeComparator );
    }

    /**
     * Orders newest first: updated times 300, 100, 200 sort to 300, 200, 100. Equal times return
     * 0, and Collections.sort is stable, so such rows keep their incoming order.
     */
    private final Comparator<UserBinderTransaction> updatedTimeComparator = new Comparator<UserBinderTransaction>() {
        @Override
        public int compare(UserBinderTransaction obj1, UserBinderTransaction obj2) {
            long time1 = obj1.getUpdatedTime();
            long time2 = obj2.getUpdatedTime();
            if (time1 > time2) {
                return -1;
            } else if (time1 == time2) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    @Override
    public int getItemCount()
    {
        return transactions != null ? transactions.size() : 0;
    }

    /**
     * Looks up the row's views once; the unread marker may be absent from the layout, which
     * onBindViewHolder allows for by checking it for null.
     */
    class TransactionViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout cardRoot;
        private View unreadView;
        private CheckBox checkBox;

        public TransactionViewHolder(View itemView)
        {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            cardRoot = itemView.findViewById(R.id.layout_card_root);
            unreadView = itemView.findViewById(R.id.view_unread);
        }
    }

    /**
     * Called after every checkbox or row toggle so the owner can recompute totals from
     * getSelectedTransactions.
     */
    interface SelectionListener
    {
        void updateTotals();
    }
}
