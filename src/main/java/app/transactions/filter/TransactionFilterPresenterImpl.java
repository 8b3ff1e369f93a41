/*
 * Supplies the filter screen with its three option lists from the transaction feed cache. setData
 * must run before attachView: it stores the closed flag and fetches the cache. attachView then
 * queries the sub_category, beneficiary and currency values for that flag and hands copies to the
 * view as its type, beneficiary and currency options. If no cache is obtained, nothing is
 * delivered.
 */
package app.transactions.filter;

import java.util.ArrayList;
import java.util.List;

import app.board.SessionManager;
import app.board.TransactionFeedCache;
import logging.Logger;
import logging.Loggers;

public class TransactionFilterPresenterImpl implements TaskListPresenter {

    private TaskListView view;
    private TransactionFeedCache dataSource;
    private boolean closed = false;
    private static Logger LOG = Loggers.getLoggerFor(TransactionFilterPresenterImpl.class);

    @Override
    public void setData(Boolean isClosed) {
        this.closed=isClosed;
        // The cache comes from SessionManager's getContactManager. A null result turns every load
        // into a no-op.
        dataSource = SessionManager.getInstance().getContactManager();
    }

    @Override
    public void attachView(TaskListView v) {
        // The view is stored before loading, because each load checks it before delivering.
        view =v;
        loadSubCategories();
        loadBeneficiaries();
        loadCurrencies();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
    }

    private void loadSubCategories() {
        if (dataSource != null) {
            List<String> subCategories = dataSource.getValues(closed, "sub_category");
            // The values are copied into an ArrayList, the type the fragment casts its option
            // lists to when it puts them into a picker Bundle.
            ArrayList<String> items = new ArrayList<>(subCategories);
            if (view != null) {
                view.showViewers(items);
            }
        }
    }

    private void loadBeneficiaries() {
        if (dataSource != null) {
            List<String> beneficiaries = dataSource.getValues(closed, "beneficiary");
            ArrayList<String> items = new ArrayList<>(beneficiaries);
            if (view != null) {
                view.showAssignees(items);
            }
        }
    }

    private void loadCurrencies() {
        if (dataSource != null) {
            List<String> currencies = dataSource.getValues(closed, "currency");
            ArrayList<String> items = new ArrayList<>(currencies);
            if (view != null) {
                view.showFollowers(items);
            }
        }
    }

}
