/*
 * View contract for the closed-transaction screen; the presenter pushes each freshly filtered list
 * of closed transactions through showTransactions.
 */
package app.transaction.closed;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface ClosedTransactionView extends BaseView {

    /**
     * Show list of transactions
     * @param transactionList
     */
    void showTransactions(List<UserBinderTransaction> transactionList);
}
