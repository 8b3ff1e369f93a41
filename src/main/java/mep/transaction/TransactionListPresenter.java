/*
 * Presenter contract for the transaction list: filter by conditions, approve chosen transactions
 * in one batch, and mark all transactions as read.
 */
package mep.transaction;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.Presenter;

import app.transactions.filter.TaskCondition;

import java.util.List;

public interface TransactionListPresenter extends Presenter<TransactionListView, Void> {

    void filterTransactions(List<TaskCondition> filters);

    void approveTransactions(List<UserBinderTransaction> tran);

    void clearNotifications();
}
