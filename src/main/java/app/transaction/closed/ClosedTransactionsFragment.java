/*
 * Hosts the closed-transactions screen: a toolbar with filter and search actions, a horizontal bar
 * of active conditions, and the transaction list. onCreate builds both adapters and the presenter
 * and gives the presenter its data. onViewCreated wires up the views and only then attaches the
 * presenter, whose results arrive through showTransactions. Any filter change, whether set from
 * outside or made by tapping a condition to remove it, updates the bar and re-runs the presenter.
 * Menu taps go to an optional OnFilterActionListener.
 */
package app.transaction.closed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.transaction.FilterAdapter;

import java.util.List;

import app.transactions.filter.TaskCondition;

public class ClosedTransactionsFragment extends PresenterFragment<ClosedTransactionPresenter> implements ClosedTransactionView, FilterAdapter.FilterConditionListener {
    public  static final String TAG = ClosedTransactionsFragment.class.getSimpleName();

    private OnFilterActionListener filterListener = null;

    private RecyclerView recyclerView;
    private ClosedTransactionAdapter transactionAdapter;

    private RecyclerView filterRecyclerView;
    private FilterAdapter filterAdapter;


    /**
     * To update presenter when filter changes
     */
    private void updatePresenter() {
        // Reads the conditions back from the adapter, so the presenter always filters by exactly
        // what the bar shows.
        List<TaskCondition> filters = filterAdapter.getFilters();
        if(presenter != null) {
            presenter.filterTransactions(filters);
        }
    }

    /**
     * Tapping a shown condition removes it; the bar hides once no conditions are left.
     */
    @Override
    public void onConditionClick(TaskCondition condition) {
        if(filterAdapter != null) {
            filterAdapter.removeFilter(condition);
            filterAdapter.notifyDataSetChanged();
            filterRecyclerView.setVisibility(filterAdapter.getFilters().isEmpty() ? View.GONE : View.VISIBLE);
            updatePresenter();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The one-argument constructor leaves showFooter false, so rows show no arrow and an empty
        // result still shows the footer row.
        transactionAdapter = new ClosedTransactionAdapter(V1());
        filterAdapter = new FilterAdapter(V1(), this);

        // setData runs here, before attachView in onViewCreated, because attachView needs the
        // cache that setData fetches.
        this.presenter = new ClosedTransactionPresenterImpl();
        presenter.setData(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mRootView = inflater.inflate(R.layout.fragment_transaction_closed_list, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's two actions in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_closed_transactions_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        // Both actions do nothing without a listener; the filter action hands over the conditions
        // currently shown.
        if (id == R.id.menu_closed_transaction_filter) {
            if (null != filterListener) {
                filterListener.onFilterClicked(filterAdapter.getFilters());
            }
        } else if(id == R.id.menu_closed_transaction_search) {
            if (null != filterListener) {
                filterListener.onSearchClicked();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity appCompatActivity = (AppCompatActivity) V1();
        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The menu is enabled only if the activity has an action bar after installing the
                // toolbar.
                setHasOptionsMenu(true);
            }
        }

        filterRecyclerView = view.findViewById(R.id.recyclerView_filter);
        filterRecyclerView.setLayoutManager(new LinearLayoutManager(V1(),
                RecyclerView.HORIZONTAL, false));
        filterRecyclerView.setAdapter(filterAdapter);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(transactionAdapter);
        // Attaching after both lists are set up means the first filtered result arrives once the
        // list can display it.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Requires onViewCreated to have run, since it touches filterRecyclerView, and a non-null
     * list; an empty list hides the bar.
     */
    public void setFilterTransactions(List<TaskCondition> conditions) {
        filterAdapter.setFilters(conditions);
        filterRecyclerView.setVisibility(conditions.isEmpty() ? View.GONE : View.VISIBLE);
        updatePresenter();
    }

    public void setFilterListener(OnFilterActionListener filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    public void showTransactions(List<UserBinderTransaction> transactionList) {
        transactionAdapter.setTransactions(transactionList);
    }

    /**
     * Receives the filter and search menu actions; it is set through setFilterListener.
     */
    public interface OnFilterActionListener {
        void onFilterClicked(List<TaskCondition> condition);
        void onSearchClicked();
    }
}
