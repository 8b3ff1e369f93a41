package app.transaction.closed;

import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

import app.transactions.filter.TaskCondition;

/**
 * Presenter for closed transactions; it takes no setup data.
 */
public interface ClosedTransactionPresenter extends Presenter<ClosedTransactionView, Void> {

    /**
     * Filter transactions list using condition criteria
     * @param conditions
     */
    void filterTransactions(List<TaskCondition> conditions);
}
