/*
 * View contract that the search presenter drives: display matching transactions or the list of
 * past queries.
 */
package app.transaction.search;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface TransactionSearchView extends BaseView {
    void showTransactions(List<UserBinderTransaction> transactions);

    void showHistory(List<String> history);
}
