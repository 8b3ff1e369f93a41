/*
 * Supplies the closed-transaction screen with the closed subset of the cached transactions.
 * setData must run before attachView, which registers this object as a cache listener and runs a
 * first unfiltered pass. Each pass copies the cache contents, applies the last conditions,
 * partitions the result, and shows only the closed list.
 */
package app.transaction.closed;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.board.ChangeListener;
import app.board.SessionManager;
import app.board.TransactionFeedCache;
import app.deeplink.BinderTransactionUtils;
import app.transactions.filter.TaskCondition;

public class ClosedTransactionPresenterImpl implements ClosedTransactionPresenter, ChangeListener<UserBinderTransaction> {
    private ClosedTransactionView view;
    private TransactionFeedCache transactionModel;
    /**
     * Last conditions given, possibly null; they are reapplied on every cache change.
     */
    List<TaskCondition> filterList;

    @Override
    public void attachView(ClosedTransactionView view) {
        this.view = view;
        transactionModel.addListener(this);
        filterTransactions(null);
    }

    @Override
    public void detachView() {
        // The cache listener stays registered until cleanup; later passes just skip the display
        // step.
        view = null;
    }

    @Override
    public void cleanup() {
        if (transactionModel != null) {
            transactionModel.removeListener(this);
        }
    }

    @Override
    public void setData(Void data) {
        transactionModel = SessionManager.getInstance().getContactManager();
    }

    @Override
    public void filterTransactions(List<TaskCondition> conditions) {
        filterList = conditions;
        List<UserBinderTransaction> transactionList = transactionModel.retrieve();
        // Filtering and partitioning work on this new list, not on the one retrieve returned.
        List<UserBinderTransaction> actionRequiredList = new ArrayList<UserBinderTransaction>(transactionList);
        List<UserBinderTransaction> waitingList = new ArrayList<UserBinderTransaction>();
        List<UserBinderTransaction> pendingList = new ArrayList<UserBinderTransaction>();
        List<UserBinderTransaction> closedList = new ArrayList<UserBinderTransaction>();


        // Null or empty conditions mean no filtering, so every cached transaction reaches the
        // partition.
        if (null != conditions && !conditions.isEmpty()) {
            BinderTransactionUtils.filterTransactions(actionRequiredList, conditions);
        }

        BinderTransactionUtils.partitionTransactions(actionRequiredList, waitingList, pendingList, closedList);
        if (view != null) {
            view.showTransactions(closedList);
        }
    }

    /**
     * The changed items are ignored; any create, update or delete triggers a full recompute.
     */
    @Override
    public void onCreated2(Collection<UserBinderTransaction> collection) {
        filterTransactions(filterList);
    }

    @Override
    public void onUpdated2(Collection<UserBinderTransaction> collection) {
        filterTransactions(filterList);
    }

    @Override
    public void onDeleted2(Collection<UserBinderTransaction> collection) {
        filterTransactions(filterList);
    }
}
