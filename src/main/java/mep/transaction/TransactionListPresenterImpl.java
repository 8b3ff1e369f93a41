/*
 * Drives the transaction list view from the shared transaction feed cache. setData must run before
 * attachView, which registers for feed changes and shows the unfiltered list. Each create, update
 * or delete in the feed re-runs filterTransactions with the last filters, rebuilding the view from
 * the latest cache contents. Approval maps each transaction to its step, sends the map to the
 * processor in one call, then clears unread badges.
 */
package mep.transaction;

import androidx.collection.ArrayMap;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.util.Log;

import app.binder.process.TransactionProcessor;
import app.board.ChangeListener;
import app.board.SessionManager;
import app.board.TransactionFeedCache;
import app.callback.SessionManager2;
import app.deeplink.BinderTransactionUtils;
import app.transactions.filter.TaskCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransactionListPresenterImpl implements TransactionListPresenter, ChangeListener<UserBinderTransaction> {
    private static final String TAG = "f";

    private TransactionFeedCache transactionSource;

    private TransactionListView view;

    /**
     * Last filters passed to filterTransactions, reused when the feed changes; null means no
     * filtering.
     */
    private List<TaskCondition> filteredTransactions;

    /**
     * Collects binder ids of transactions that qualify and clears their badges in one call;
     * nothing is sent when none qualify.
     */
    private void markAsRead(Collection<UserBinderTransaction> transactions) {
        List<String> binderIds = new ArrayList<String>();

        for (UserBinderTransaction tran : transactions) {
            // 有未读或者新创建的事项
            if (tran.isAccessedBeforeCreated() || (tran.getUnreadFeedCount() > 0)) {
                binderIds.add(tran.getBinder().getId());
            }
        }

        if (!binderIds.isEmpty()) {
            SessionManager2.clearUserboardUnreadBadges(binderIds, null);
        }
    }

    @Override
    public void setData(Void arg) {
        transactionSource = SessionManager.getInstance().getContactManager();
    }

    @Override
    public void onCreated2(Collection<UserBinderTransaction> items) {
        filterTransactions(filteredTransactions);
    }

    @Override
    public void onDeleted2(Collection<UserBinderTransaction> items) {
        filterTransactions(filteredTransactions);
    }

    @Override
    public void onUpdated2(Collection<UserBinderTransaction> items) {
        filterTransactions(filteredTransactions);
    }

    @Override
    public void attachView(TransactionListView view) {
        this.view = view;

        // There is no null check here, so setData must have run first or this throws
        // NullPointerException.
        transactionSource.addListener(this);

        filterTransactions(null);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void filterTransactions(List<TaskCondition> filters) {
        filteredTransactions = filters;

        List<UserBinderTransaction> source = transactionSource.retrieve();

        // Works on a copy so changes made to allItems do not reach the list returned by the cache.
        List<UserBinderTransaction> allItems = new ArrayList<UserBinderTransaction>(source);
        List<UserBinderTransaction> pendingTrans = new ArrayList<UserBinderTransaction>();
        List<UserBinderTransaction> completedTrans = new ArrayList<UserBinderTransaction>();
        List<UserBinderTransaction> unknownTrans = new ArrayList<UserBinderTransaction>();

        if (filters != null && !filters.isEmpty()) {
            BinderTransactionUtils.filterTransactions(allItems, filters);
        }

        BinderTransactionUtils.partitionTransactions(allItems, pendingTrans, completedTrans, unknownTrans);

        // The empty state appears only when filters are active and both pending and completed
        // lists are empty; with no filters, an empty feed still shows two empty lists. Items
        // placed in unknownTrans are not passed to the view.
        if (filters != null && !filters.isEmpty() && pendingTrans.isEmpty() && completedTrans.isEmpty()) {
            if (view != null) {
                view.showNoTransactions();
            }
        } else {
            if (view != null) {
                view.showPendingTransactions(pendingTrans);
            }

            if (view != null) {
                view.showCompletedTransactions(completedTrans);
            }
        }
    }

    @Override
    public void approveTransactions(List<UserBinderTransaction> items) {
        // Null or empty input returns before any processing or badge clearing.
        if (items == null || items.isEmpty()) {
            return;
        }

        ArrayMap<UserBinderTransaction, BinderTransaction.Step> map = new ArrayMap<UserBinderTransaction, BinderTransaction.Step>();
        for (UserBinderTransaction tran : items) {
            // Transactions for which findMySequentialStep returns null are left out of the batch,
            // but markAsRead below still receives them.
            BinderTransaction.Step step = BinderTransactionUtils.findMySequentialStep(tran);

            if (step != null) {
                map.put(tran, step);
            }
        }

        Log.d(TAG, "approve map = " + map);

        TransactionProcessor.getInstance().processBulk(map);

        // 这里标记为全部已读
        markAsRead(items);
    }

    @Override
    public void cleanup() {
        if (transactionSource != null) {
            transactionSource.removeListener(this);
        }
    }

    /**
     * Marks every transaction in the cache as read, not just those passing the current filters.
     */
    @Override
    public void clearNotifications() {
        if (transactionSource != null) {
            markAsRead(transactionSource.retrieve());
        }
    }
}
