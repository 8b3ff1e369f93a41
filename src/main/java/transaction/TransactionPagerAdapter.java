/*
 * Pager adapter that builds one transaction detail fragment per list entry, ordered newest update
 * first.
 */
package transaction;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import app.binder.process.TransactionDetailsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The pager adapter to hold transaction fragment
 */
public class TransactionPagerAdapter extends FragmentStatePagerAdapter {
    private List<UserBinderTransaction> transactions = new ArrayList<>();

    public TransactionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public UserBinderTransaction getTransaction(int position) {
        // Out-of-range positions give null instead of throwing, unlike getItem.
        if (position >= 0 && position < transactions.size()) {
            return transactions.get(position);
        }
        return null;
    }

    public void setTransactions(List<UserBinderTransaction> transactions) {
        // Keeps the caller's list rather than a copy and sorts it in place, so the caller sees the
        // new order too. Example: updated times 5, 9, 7 become 9, 7, 5.
        this.transactions = transactions;
        Collections.sort(transactions, updatedTimeComparator);
    }

    /**
     * Orders transactions by updated time, newest first
     */
    private final Comparator<UserBinderTransaction> updatedTimeComparator = new Comparator<UserBinderTransaction>() {
        @Override
        public int compare(UserBinderTransaction pBBinderTransaction1, UserBinderTransaction pBBinderTransaction2) {

            long o1UpdatedTime = pBBinderTransaction1.getUpdatedTime();
            long o2UpdateTime = pBBinderTransaction2.getUpdatedTime();

            // Comparing rather than subtracting the longs keeps large gaps from overflowing the
            // int result. Equal times return 0 and, since Collections.sort is stable, keep their
            // prior order.
            if (o1UpdatedTime > o2UpdateTime) {
                return -1;
            } else if (o1UpdatedTime == o2UpdateTime) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    @Override
    public Fragment getItem(int position) {
        return TransactionDetailsFragment.newTransactionInstance(transactions.get(position), false);
    }

    @Override
    public int getCount() {
        return transactions.size();
    }
}
