/*
 * View contract for the transaction list: an empty state, or separate pending and completed lists.
 */
package mep.transaction;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface TransactionListView extends BaseView {

    void showNoTransactions();

    void showPendingTransactions(List<UserBinderTransaction> transactions);

    void showCompletedTransactions(List<UserBinderTransaction> transactions);
}
