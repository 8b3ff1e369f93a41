package transaction;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * The Contract interface for Transaction Page View
 */
public interface TransactionListView extends BaseView {
    /**
     * Receives one filtered list. The view may reorder it.
     */
    void showTransactions(List<UserBinderTransaction> transactions);

    /**
     * Ends the screen, used when the shown transaction is deleted.
     */
    void close();
}
