/*
 * Presenter contract for the transaction page: the view sets the current selection and asks for a
 * refresh of the shown transaction list.
 */
package transaction;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.Presenter;

/**
 * The Contract interface for the Transaction Page presenter
 */
public interface TransactionPagePresenter extends Presenter<TransactionListView, BinderTransaction> {
    void setCurrentTransaction(UserBinderTransaction selectedTransaction);

    void refreshTransactions();
}
