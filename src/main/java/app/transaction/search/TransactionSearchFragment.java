/*
 * Runs the transaction search screen: a text field, status tabs, a result list and a list of past
 * queries. The fragment creates its presenter in onCreate, wires the widgets in onViewCreated and
 * attaches itself last. The presenter then answers through showTransactions, which swaps in
 * results, or showHistory, which shows past queries. A search starts from the keyboard search
 * action, a tab change or a history tap, each going through performSearch, and clearing the field
 * switches back to history. The closed flag comes from the arguments and is passed with every
 * search.
 */
package app.transaction.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.transaction.closed.ClosedTransactionAdapter;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.R;

import java.util.List;

public class TransactionSearchFragment extends PresenterFragment<TransactionSearchPresenter>
        implements TransactionSearchView, View.OnClickListener, SearchHistoryAdapter.SearchHistoryListener {
    public static final String TAG = TransactionSearchFragment.class.getSimpleName();

    private Toolbar toolbar;
    private EditText searchField;
    private TabLayout tabLayout;
    private View resultsLayout;
    private EmptyRecyclerView resultList;
    private RecyclerView historyList;

    private ClosedTransactionAdapter adapter;
    private SearchHistoryAdapter historyAdapter;

    /**
     * Recomputed from selectedTab on every search; its initial value is never read before then.
     */
    private boolean statusFilter = true;
    /**
     * Position of the selected tab, 0 until the tab listener fires.
     */
    private int selectedTab = 0;
    /**
     * Read from the "arg_closed" argument; stays false when that argument is absent.
     */
    boolean closed = false;

    public void performSearch(String text) {
        // Empty or null text is ignored, so switching tabs with an empty field starts no search.
        if (!TextUtils.isEmpty(text)) {
            // Only the first tab filters by the closed state
            if (selectedTab == 0) {
                statusFilter = true;
            } else {
                statusFilter = false;
            }
            if (presenter != null) {
                presenter.searchTransactions(text, statusFilter, this.closed);
            }
        }
    }

    @Override
    public void onHistoryClick(String title) {
        // Setting the text below fires afterTextChanged, but with non-empty text that watcher does
        // nothing, so the history list stays hidden.
        historyList.setVisibility(View.GONE);

        searchField.setText(title);
        searchField.requestFocus();
        // Puts the cursor after the inserted query.
        searchField.setSelection(title.length());
        performSearch(title);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("arg_closed")) {
            closed = getArguments().getBoolean("arg_closed");
        }
        // The presenter and adapters are created here, before the view exists, so onViewCreated
        // can bind the adapter and attach the presenter.
        adapter = new ClosedTransactionAdapter(getActivity(), true);
        historyAdapter = new SearchHistoryAdapter(getActivity(), this);
        presenter = new TransactionSearchPresenterImpl();
        // setData loads the per-user history key, the repository and the preferences, which
        // searching and history loading need.
        presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items already in the menu before the default handling runs.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity cpActivity = (AppCompatActivity) getActivity();
        if (cpActivity != null) {
            cpActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = cpActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Options menu callbacks are only requested once an action bar exists.
                setHasOptionsMenu(true);
            }
        }

        searchField = view.findViewById(R.id.search_query);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a query; returning true consumes it,
                // while other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = searchField.getText().toString();
                    performSearch(text);
                    return true;
                }
                return false;
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field hides the results and brings back the history list, reloading
                // it from the presenter.
                if (s.length() <= 0) {
                    resultsLayout.setVisibility(View.GONE);
                    historyList.setVisibility(View.VISIBLE);
                    if (presenter != null) {
                        presenter.loadHistory();
                    }
                }
            }
        });
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Changing tab reruns the current query so the results match the new status
                // filter.
                selectedTab = tab.getPosition();
                String text = searchField.getText().toString();
                performSearch(text);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        resultsLayout = view.findViewById(R.id.layout_list);
        resultList = view.findViewById(R.id.recyclerView);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultList.setAdapter(adapter);

        View emptyView = view.findViewById(R.id.empty_view);
        // Registered with the results list as its empty view.
        resultList.setEmptyView(emptyView);
        // Results and history both start hidden until the presenter reports data.
        resultsLayout.setVisibility(View.GONE);

        historyList = view.findViewById(R.id.recyclerView_history);
        historyList.setLayoutManager(new LinearLayoutManager(getContext()));
        historyList.setVisibility(View.GONE);

        // Attaching comes last because attachView loads history right away, and showHistory needs
        // historyList to be set.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void showTransactions(List<UserBinderTransaction> transactions) {
        // A search result switches the screen from the history list to the results.
        adapter.setTransactions(transactions);
        resultsLayout.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.GONE);
    }

    @Override
    public void showHistory(List<String> data) {
        if (historyAdapter != null) {
            if (historyList != null) {
                // The history adapter is attached here when history data first arrives, and
                // attached again on each later call.
                historyList.setAdapter(historyAdapter);
                historyList.setVisibility(View.VISIBLE);
            }
            historyAdapter.setItems(data);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRootView is inherited from the base fragment and holds the inflated layout.
        mRootView = inflater.inflate(R.layout.fragment_transaction_search, container, false);
        return mRootView;
    }

    @Override
    public void onClick(View v) {

    }


}
