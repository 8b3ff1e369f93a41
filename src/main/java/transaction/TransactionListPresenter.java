/*
 * Keeps the transaction page's state and feeds its view one filtered list. setData chooses which
 * of three groups to show from the opening transaction and subscribes to a shared transaction
 * cache. refreshTransactions splits the cache's current contents into to-action, in-progress and
 * finished lists and passes the chosen one to the view. Deletions reported by the cache either
 * close the view, when the current selection is among them, or trigger a refresh. cleanup removes
 * the subscription that setData adds.
 */
package transaction;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.board.ChangeListener;
import app.board.SessionManager;
import app.board.TransactionFeedCache;
import app.deeplink.BinderTransactionUtils;

/**
 * Transaction page state data and presenter
 */
public class TransactionListPresenter implements TransactionPagePresenter, ChangeListener<UserBinderTransaction> {

    private UserBinderTransaction selectedTransaction;
    private BinderTransaction binderTransaction;
    private TransactionFeedCache transactionManager;
    private TransactionListView view;
    /**
     * The values 1, 2 and 3 pick the to-action, in-progress and finished lists in
     * refreshTransactions.
     */
    private int filterMode = 1; // default to "To Action"

    /**
     * Finished wins over everything else. An unfinished transaction goes to list 1 only when it is
     * the user's turn and its status is 10, and to list 2 otherwise. With no data the current mode
     * is kept.
     */
    private void updateFilterMode() {
        if (binderTransaction != null) {
            if (binderTransaction.isFinished()) {
                filterMode = 3;
            } else {
                if (binderTransaction.isMyTurn() && binderTransaction.getStatus() == 10) {
                    filterMode = 1;
                } else {
                    filterMode = 2;
                }
            }
        }
    }

    @Override
    public void refreshTransactions() {
        if (view != null) {
            // Progress is shown and hidden around the whole call, even when no cache is set or the
            // cache returns null and nothing is shown.
            view.showProgress();
        }
        if (transactionManager != null) {
            List<UserBinderTransaction> transactions = transactionManager.retrieve();
            if (transactions != null) {
                // The view receives fresh lists built from a copy of the cache result, not the
                // cache's own list.
                List<UserBinderTransaction> transactionList = new ArrayList<>(transactions);
                List<UserBinderTransaction> toActionTransactions = new ArrayList<>();
                List<UserBinderTransaction> inProgressTransactions = new ArrayList<>();
                List<UserBinderTransaction> finishedTransactions = new ArrayList<>();
                BinderTransactionUtils.partitionTransactions(
                        transactionList,
                        toActionTransactions,
                        inProgressTransactions,
                        finishedTransactions
                );
                if (view != null) {
                    switch (filterMode) {
                        case 1:
                            view.showTransactions(toActionTransactions);
                            break;
                        case 2:
                            view.showTransactions(inProgressTransactions);
                            break;
                        case 3:
                            view.showTransactions(finishedTransactions);
                            break;
                    }
                }
            }
        }
        if (view != null) {
            view.hideProgress();
        }
    }


    @Override
    public void cleanup() {
        if (transactionManager != null) {
            transactionManager.removeListener(this);
        }
    }

    @Override
    public void onCreated2(Collection<UserBinderTransaction> pUserBinders) {

    }

    @Override
    public void onUpdated2(Collection<UserBinderTransaction> pUserBinders) {

    }

    @Override
    public void onDeleted2(Collection<UserBinderTransaction> pUserBinders) {
        if (pUserBinders != null) {
            // Every deleted transaction is checked against the current selection
            Iterator<UserBinderTransaction> iterator = pUserBinders.iterator();
            while (iterator.hasNext()) {
                UserBinderTransaction pUserBinderTransaction = iterator.next();
                // Matching uses equals on the selection that the fragment mirrors in through
                // setCurrentTransaction.
                if (selectedTransaction != null && selectedTransaction.equals(pUserBinderTransaction)) {
                    if (view != null) {
                        // Closing returns at once with no refresh. If no view is attached, the
                        // loop goes on and the method falls through to a refresh.
                        view.close();
                        return;
                    }
                }
            }
        }
        refreshTransactions();

    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void setData(BinderTransaction data) {
        binderTransaction = data;
        updateFilterMode();
        transactionManager = SessionManager.getInstance().getContactManager();
        // The listener stays registered until cleanup removes it.
        transactionManager.addListener(this);
    }

    @Override
    public void setCurrentTransaction(UserBinderTransaction currentTransaction) {
        this.selectedTransaction = currentTransaction;
    }

    @Override
    public void attachView(TransactionListView view) {
        this.view = view;
    }
}
