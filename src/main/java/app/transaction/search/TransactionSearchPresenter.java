/*
 * Search presenter contract: run a query with status filters and load saved queries.
 */
package app.transaction.search;

import com.belrazo.binder.ui.base.Presenter;

public interface TransactionSearchPresenter extends Presenter<TransactionSearchView, Void> {
    void searchTransactions(String query, boolean status, boolean closed);

    void loadHistory();
}
