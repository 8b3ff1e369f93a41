/*
 * Shows closed transactions in a RecyclerView, most recently updated first, followed by a footer
 * row. setTransactions sorts the given list and refreshes the view. getItemCount and
 * getItemViewType then decide how many rows there are and which row is the footer, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills each transaction row
 * with a card built from the transaction's list-view JSON. The showFooter flag sets the arrow on
 * each row and whether an empty list shows no rows.
 */
package app.transaction.closed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.cards.CardsFactory;
import com.belrazo.mepsdk.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.deeplink.BinderTransactionUtils;

public class ClosedTransactionAdapter extends RecyclerView.Adapter<ClosedTransactionAdapter.ClosedTransactionHolder> {
    private List<UserBinderTransaction> transactions;
    private Context context;
    private boolean showFooter = false;

    /**
     * Sorts by updatedTime descending: a transaction updated at 200 comes before one at 100. Equal
     * times compare as 0, so the stable sort keeps their input order.
     */
    private final Comparator<UserBinderTransaction> comparator = new Comparator<UserBinderTransaction>() {
        @Override
        public int compare(UserBinderTransaction transaction1, UserBinderTransaction transaction2) {
            long updatedTime1 = transaction1.getUpdatedTime();
            long updatedTime2 = transaction2.getUpdatedTime();

            if (updatedTime1 > updatedTime2)
                return -1;
            else if (updatedTime1 == updatedTime2)
                return 0;
            else
                return 1;
        }
    };

    /**
     * Constructor
     *
     * @param context
     */
    public ClosedTransactionAdapter(Context context) {
        this.context = context;
    }

    /**
     * Constructor
     *
     * @param context
     * @param showFooter
     */
    public ClosedTransactionAdapter(Context context, boolean showFooter) {
        this.context = context;
        this.showFooter = showFooter;
    }

    /**
     * To set UserBinderTransaction list
     *
     * @param transactions
     */
    public void setTransactions(List<UserBinderTransaction> transactions) {
        // The adapter keeps the caller's list itself rather than a copy, so the sort below
        // reorders that list in place.
        this.transactions = transactions;
        sortTransactions();
        notifyDataSetChanged();
    }

    /**
     * To sort transactions
     */
    private void sortTransactions() {
        Collections.sort(transactions, comparator);
    }

    @Override
    public int getItemCount() {
        // An empty list yields one footer row, unless showFooter is true, in which case no rows
        // show. Otherwise each transaction gets a row plus one trailing footer, so 3 transactions
        // give 4 rows.
        if (transactions == null || transactions.isEmpty()) {
            return showFooter ? 0 : 1;
        } else {
            return 1 + transactions.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row whose index equals the list size is the footer, type 1000. With 3 transactions,
        // position 3 is the footer and positions 0 to 2 are items of type 1001. With an empty
        // list, position 0 is the footer.
        if(position == transactions.size()){
            return 1000;
        }
        else {
            return 1001;
        }
    }

    @NonNull
    @Override
    public ClosedTransactionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;

        if (viewType == 1001) {
            // Open for transaction view
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_transaction_closed_item, parent, false);
        } else {
            // open for footer view
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_transaction_list_footer, parent, false);
        }

        return new ClosedTransactionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClosedTransactionHolder holder, int position) {
        // Footer rows lie outside the list and are left exactly as inflated.
        if (position < transactions.size()) {
            final UserBinderTransaction transaction = transactions.get(position);
            String json = transaction.getListView();
            View view = CardsFactory.createItemView(context, json, true, null);
            // Holders are recycled, so without this clear a reused row would keep its old card
            // alongside the new one.
            holder.cardLayout.removeAllViews();
            holder.cardLayout.addView(view, 0);
            // With the one-argument constructor showFooter stays false, so the arrow is hidden.
            holder.arrowView.setVisibility(showFooter ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // to open transaction detail view
                    BinderTransactionUtils.openTransactionDetail(context, transaction);
                }
            });
        }
    }

    /**
     * Looks up the arrow and card container once per inflated row, so binding does not search the
     * view tree again.
     */
    class ClosedTransactionHolder extends RecyclerView.ViewHolder {
        ImageView arrowView;
        LinearLayout cardLayout;

        /**
         * Construct a new instance.
         *
         * @param itemView The view of this instance.
         */
        public ClosedTransactionHolder(View itemView) {
            super(itemView);
            arrowView = (ImageView) itemView.findViewById(R.id.iv_arrow);
            cardLayout = (LinearLayout) itemView.findViewById(R.id.layout_card);
        }
    }
}
