/*
 * Renders pending transactions as card views built from each transaction's JSON list-view
 * description. setTransactions keeps the given list, sorts it by most recent update first, and
 * refreshes. Binding parses the JSON into components, writes the unread count into a leading BE4
 * component and builds the card with CardsFactory. Taps open the transaction's detail screen
 * unless the adapter is read-only.
 */
package mep.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.mepsdk.R;

import app.deeplink.BinderTransactionUtils;

import util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TransactionPendingAdapter extends RecyclerView.Adapter<TransactionPendingAdapter.PendingViewHolder> {
    /**
     * Held by reference rather than copied, so setTransactions sorts the caller's own list in
     * place.
     */
    private List<UserBinderTransaction> transactions;

    private boolean readOnly = false;

    private Context context;


    public TransactionPendingAdapter(Context context) {
        this.context = context;
    }

    /**
     * Orders by updated time, newest first: time 200 sorts before 100 and equal times compare as
     * 0. Using comparisons rather than subtraction cannot overflow on long values.
     */
    private final Comparator<UserBinderTransaction> byUpdatedTime      = new Comparator<UserBinderTransaction>() {
        @Override
        public int compare(UserBinderTransaction sye, UserBinderTransaction syr) {
            long t1 = sye.getUpdatedTime();
            long t2 = syr.getUpdatedTime();
            return t1 > t2 ? -1 : (t1 == t2 ? 0 : 1);
        }
    };


    @NonNull
    @Override
    public PendingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_transaction_pending_item, parent, false);

        return new PendingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PendingViewHolder holder, int position) {
        UserBinderTransaction tran = transactions.get(position);
        String listView = tran.getListView();

        // Holders are recycled, so with no list view the card, unread marker, tag and click
        // handler left from an earlier row are all cleared.
        if (StringUtils.isEmpty(listView)) {
            holder.cardRoot.removeAllViews();
            if (holder.unreadView != null) {
                holder.unreadView.setVisibility(View.GONE);
            }
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
            return;
        }

        // The list view must be a JSON array; Gson maps each element to a ComponentEntity in
        // order.
        JsonArray cardNodes = new JsonParser().parse(listView).getAsJsonArray();
        Gson mapper = new Gson();
        ArrayList<ComponentEntity> components = new ArrayList<ComponentEntity>();
        for (JsonElement node : cardNodes) {
            ComponentEntity component = mapper.fromJson(node, ComponentEntity.class);
            components.add(component);
        }

        // 未读数目
        if (!components.isEmpty()) {
            ComponentEntity meta = components.get(0);
            // Only the first component is checked; when its id is BE4, its label becomes the
            // unread feed count, so 3 unread items give the label 3.
            if (meta.getId().equals("BE4")) {
                meta.setLabel(String.valueOf(tran.getUnreadFeedCount()));
            }
        }

        View v = CardsFactory.createItemView(context, components, !readOnly, null);

        // The old card is removed before adding, so each holder contains exactly one card view.
        holder.cardRoot.removeAllViews();
        holder.cardRoot.addView(v);

        if (holder.unreadView != null) {
            // The unread marker depends only on isAccessedBeforeCreated, not on the unread feed
            // count.
            holder.unreadView.setVisibility(tran.isAccessedBeforeCreated() ? View.VISIBLE : View.GONE);
        }

        // The click handler reads the transaction through the position stored in the tag at bind
        // time. readOnly is checked at click time, so changing it takes effect without rebinding.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    return;
                }

                int pos = (Integer)v.getTag();
                UserBinderTransaction tran = transactions.get(pos);
                BinderTransactionUtils.openTransactionDetail(context, tran);
            }
        });
    }

    public void setTransactions(List<UserBinderTransaction> planners) {
        this.transactions = planners;
        sortTransactions();
        notifyDataSetChanged();
    }

    private void sortTransactions() {
        Collections.sort(this.transactions, byUpdatedTime);
    }

    /**
     * Does not call notifyDataSetChanged, so bound cards keep their earlier setting until rebound,
     * while clicks follow the new value at once.
     */
    public void setReadOnly(boolean readonly) {
        this.readOnly = readonly;
    }

    @Override
    public int getItemCount() {
        return transactions != null ? transactions.size() : 0;
    }

    class PendingViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout cardRoot;
        private View unreadView;

        public PendingViewHolder(View v) {
            super(v);

            cardRoot = v.findViewById(R.id.layout_card_root);
            unreadView = v.findViewById(R.id.view_unread);
        }
    }
}
