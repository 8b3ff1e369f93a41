/*
 * Runs the transactions screen: a filter chip row, an action-required list backed by
 * TransactionAdapter, a second list of completed transactions, and a panel of per-currency totals
 * with an approve button. The presenter is built in onCreate and attached in onViewCreated once
 * the views exist; it pushes data back through the show methods, where the pending list fills the
 * action-required adapter and the completed list fills the other adapter. The edit menu item flips
 * selectionMode, and updateSelectionMode spreads that flag to the toolbar, menu items, both
 * adapters and the totals panel. Every selection change ends in updateTotals, which recomputes the
 * sums, the approve button state and the select-all toggle. Search, filter, closed and height
 * events go to the host through ListActionListener.
 */
package com.belrazo.mepsdk.transaction;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import app.transactions.filter.TaskCondition;
import mep.transaction.TotalAmountAdapter;
import mep.transaction.TransactionListPresenter;
import mep.transaction.TransactionListPresenterImpl;
import mep.transaction.TransactionListView;
import mep.transaction.TransactionPendingAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionListFragment extends PresenterFragment<TransactionListPresenter> implements TransactionListView, View.OnClickListener, TransactionAdapter.SelectionListener, FilterAdapter.FilterConditionListener
{
    public static final String TAG = TransactionListFragment.class.getSimpleName();
    private Toolbar toolbar;
    private RecyclerView filterRecycler;

    private TextView actionRequiredCount;
    private EmptyRecyclerView pendingList, actionRequiredList;
    private RecyclerView totalRecyclerView;

    private FilterAdapter filterAdapter;
    private TransactionAdapter actionRequiredAdapter;
    private TransactionPendingAdapter pendingAdapter;
    private TotalAmountAdapter totalAdapter;
    private View pendingEmptyView, actionRequiredEmptyView;
    private TextView pendingCount;
    private MenuItem searchMenuItem, filterMenuItem, editMenuItem;
    private Drawable defaultNavigationIcon;
    private Button approveButton;
    private MenuItem selectAllMenuItem;
    private View editTotalLayout;
    private View pendingRoot;
    private View actionRequiredRoot;
    private TextView pendingTitle, pendingInfo;
    private View filterResultZero;
    /**
     * Mirrors the adapter's selection mode; it is turned on and off by the edit item and turned
     * off by approve and by back.
     */
    private boolean selectionMode = false;
    /**
     * Set by updateTotals: true shows the select-all icon and makes the select item select every
     * row, false makes it clear the selection.
     */
    private boolean canSelectAll = true;
    /**
     * Caps the height of the totals list at this many item rows.
     */
    private int maxVisibleRows = 5;

    /**
     * Replaces the edit icon with a freshly tinted copy. LightingColorFilter multiplies each pixel
     * by black and then adds the given color, so the icon's shape is drawn in that solid color
     * with its alpha kept: grey08 when disabled, grey40 when enabled.
     */
    private void setEditIconEnabled(boolean enabled) {
        if (editMenuItem != null) {
            editMenuItem.setIcon(null);
            if (!enabled) {
                editMenuItem.setEnabled(false);
                Drawable editIcon = getResources().getDrawable(R.drawable.ic_mep_edit);
                editIcon.setColorFilter(new LightingColorFilter(Color.BLACK, getResources().getColor(R.color.mxGrey08)));
                editMenuItem.setIcon(editIcon);
            } else {
                editMenuItem.setEnabled(true);
                Drawable editIcon = getResources().getDrawable(R.drawable.ic_mep_edit);
                editIcon.setColorFilter(new LightingColorFilter(Color.BLACK, getResources().getColor(R.color.mxGrey40)));
                editMenuItem.setIcon(editIcon);
            }
        }


    }

    /**
     * Events the host handles: search, filter with the current conditions, opening closed
     * transactions, and the height of the totals panel, which is 0 while it is hidden.
     */
    public interface ListActionListener
    {
        void onSearchClicked();

        void onFilterClicked(List<TaskCondition> conditionList);

        void onClosedClicked();

        void onTotalHeightChanged(int total);
    }

    private ListActionListener listener = null;

    /**
     * Sends the adapter's current filter list to the presenter, which reloads the lists through
     * the show methods.
     */
    private void pushSelectedFilters()
    {
        List<TaskCondition> filters = filterAdapter.getFilters();
        if (presenter != null) {
            presenter.filterTransactions(filters);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Adapters and presenter are created here, before any view exists, so onViewCreated can
        // attach them; the presenter only gets this fragment as its view in onViewCreated.
        actionRequiredAdapter = new TransactionAdapter(V1(), this);
        pendingAdapter = new TransactionPendingAdapter(V1());
        filterAdapter = new FilterAdapter(V1(), this);
        totalAdapter = new TotalAmountAdapter(V1());
        presenter = new TransactionListPresenterImpl();
        presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu is cleared before inflating, so repeated calls do not duplicate items. Each
        // field below is set on every call, so it always refers to the items of the current menu.
        menu.clear();
        inflater.inflate(R.menu.menu_transactions_list, menu);
        searchMenuItem = menu.findItem(R.id.menu_transaction_search);
        filterMenuItem = menu.findItem(R.id.menu_transaction_filter);
        editMenuItem = menu.findItem(R.id.menu_transaction_edit);
        editMenuItem.setVisible(true);
        selectAllMenuItem = menu.findItem(R.id.menu_edit_select);
        selectAllMenuItem.setVisible(false);
        // Kept so updateSelectionMode can restore it after swapping in the close icon; this needs
        // the toolbar found in onViewCreated.
        defaultNavigationIcon = toolbar.getNavigationIcon();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        // Each press flips the mode; while selection mode is on the edit item is hidden, so it is
        // left by back or approve.
        if (i == R.id.menu_transaction_edit) {
            selectionMode = !selectionMode;
            updateSelectionMode();
        } else if (i == R.id.menu_transaction_filter) {
            if (listener != null) {
                listener.onFilterClicked(filterAdapter.getFilters());
            }
        } else if (i == R.id.menu_transaction_search) {
            if (listener != null) {
                listener.onSearchClicked();
            }
        } else if (i == R.id.menu_edit_select) {
            if (actionRequiredAdapter != null) {
                if (canSelectAll) {
                    actionRequiredAdapter.selectAll();
                } else {
                    actionRequiredAdapter.clearSelection();
                }
                actionRequiredAdapter.notifyDataSetChanged();
            }
            updateTotals();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the menu item fields, so onCreateOptionsMenu must already have run. Pending titles are
     * greyed in selection mode and the second adapter is made read-only, leaving only the
     * action-required list active.
     */
    private void updateSelectionMode()
    {
        if (selectionMode) {
            actionRequiredCount.setVisibility(View.GONE);
            pendingTitle.setTextColor(getResources().getColor(R.color.mxGrey20));
            pendingInfo.setTextColor(getResources().getColor(R.color.mxGrey20));
        } else {
            actionRequiredCount.setVisibility(View.VISIBLE);
            pendingTitle.setTextColor(getResources().getColor(R.color.clr_list_empty_title));
            pendingInfo.setTextColor(getResources().getColor(R.color.mxGrey40));
        }


        if (selectionMode) {
            toolbar.setTitle(getString(R.string.Select_Items));
            toolbar.setNavigationIcon(R.drawable.ic_close);
            selectAllMenuItem.setVisible(true);
            searchMenuItem.setVisible(false);
            filterMenuItem.setVisible(false);
            editMenuItem.setVisible(false);
        } else {
            toolbar.setTitle(getString(R.string.Title_Transactions));
            toolbar.setNavigationIcon(defaultNavigationIcon);
            selectAllMenuItem.setVisible(false);
            searchMenuItem.setVisible(true);
            filterMenuItem.setVisible(true);
            editMenuItem.setVisible(true);
        }
        actionRequiredAdapter.setSelectionMode(selectionMode);
        actionRequiredAdapter.notifyDataSetChanged();
        editTotalLayout.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The panel's height may not be laid out yet at this point; the layout listener from
        // registerEditLayoutListener reports it again once it changes.
        reportTotalHeight();
        pendingAdapter.setReadOnly(selectionMode);
        pendingAdapter.notifyDataSetChanged();
        // Refreshes the approve button, the select-all toggle and the toolbar title for the new
        // mode.
        updateTotals();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity appCompatActivity = (AppCompatActivity) V1();
        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when the activity supplies an action bar, so
                // without one the menu callbacks and their item fields are not set up.
                setHasOptionsMenu(true);
            }
        }

        filterRecycler = view.findViewById(R.id.recyclerView_filter);
        filterRecycler.setLayoutManager(new LinearLayoutManager(V1(), RecyclerView.HORIZONTAL, false));
        filterRecycler.setAdapter(filterAdapter);

        actionRequiredCount = view.findViewById(R.id.tv_action_required_count);
        actionRequiredList = view.findViewById(R.id.recyclerView_action_required);
        actionRequiredEmptyView = view.findViewById(R.id.layout_action_required_empty);
        actionRequiredList.setEmptyView(actionRequiredEmptyView);
        actionRequiredList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        actionRequiredList.setAdapter(actionRequiredAdapter);


        pendingTitle = view.findViewById(R.id.tv_pending);
        pendingInfo = view.findViewById(R.id.tv_pending_info);
        pendingCount = view.findViewById(R.id.tv_pending_count);
        pendingList = view.findViewById(R.id.recyclerView_pending);
        pendingEmptyView = view.findViewById(R.id.layout_pending_empty);
        pendingList.setEmptyView(pendingEmptyView);
        pendingList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        pendingList.setAdapter(pendingAdapter);

        totalRecyclerView = view.findViewById(R.id.recyclerView_total);
        totalRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        totalRecyclerView.setAdapter(totalAdapter);

        approveButton = view.findViewById(R.id.btn_approve);
        approveButton.setOnClickListener(this);
        editTotalLayout = view.findViewById(R.id.layout_edit_total);
        actionRequiredRoot = view.findViewById(R.id.layout_action_required_root);
        pendingRoot = view.findViewById(R.id.layout_pending_root);
        filterResultZero = view.findViewById(R.id.layout_filter_result_zero);
        view.findViewById(R.id.layout_closed_transactions).setOnClickListener(this);
        view.findViewById(R.id.btn_closed_transactions).setOnClickListener(this);
        // Every layout change of the totals panel reports its height, so the host tracks it while
        // the totals list grows or shrinks.
        registerEditLayoutListener();
        // Attached last so every view and adapter is in place before the presenter can call back
        // into this fragment.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Conditions must not be null; the chip row is hidden when the list is empty, and the new
     * filters are pushed to the presenter at once.
     */
    public void setFilterItems(List<TaskCondition> conditions)
    {
        filterAdapter.setFilters(conditions);
        filterRecycler.setVisibility(conditions.isEmpty() ? View.GONE : View.VISIBLE);
        pushSelectedFilters();
    }

    private void registerEditLayoutListener()
    {
        editTotalLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                reportTotalHeight();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_transaction_list, container, false);
        mRootView = view;
        return view;
    }

    @Override
    public void onClick(View v)
    {
        int i = v.getId();
        // The selection is copied before clearSelection empties it; updateSelectionMode then
        // leaves selection mode, and its updateTotals sees an empty selection and disables
        // approve. Only then is the copy sent for approval.
        if (i == R.id.btn_approve) {
            selectionMode = false;
            List<UserBinderTransaction> selectedTransactions = new ArrayList<>();
            if (actionRequiredAdapter != null) {
                selectedTransactions.addAll(actionRequiredAdapter.getSelectedTransactions());
                actionRequiredAdapter.clearSelection();
            }
            updateSelectionMode();
            if (presenter != null) {
                presenter.approveTransactions(selectedTransactions);
            }
        } else if (i == R.id.layout_closed_transactions || i == R.id.btn_closed_transactions) {
            // Opening closed transactions is ignored while rows are being selected.
            if (listener != null && !selectionMode) {
                listener.onClosedClicked();
            }
        }

    }

    /**
     * Brings back the action-required section that showNoTransactions hides, reloads it, and
     * enables the edit item only when there is at least one row to select.
     */
    @Override
    public void showPendingTransactions(List<UserBinderTransaction> transactions)
    {
        // replace with loaded transactions
        filterResultZero.setVisibility(View.GONE);
        actionRequiredRoot.setVisibility(View.VISIBLE);
        actionRequiredAdapter.setTransactions(transactions);
        updateActionRequiredCount();
        setEditIconEnabled(actionRequiredAdapter.getItemCount() > 0);
    }

    @Override
    public void showNoTransactions()
    {
        // Hides both list sections and shows the zero-result layout; the edit item is disabled
        // because there is nothing to select.
        actionRequiredRoot.setVisibility(View.GONE);
        pendingRoot.setVisibility(View.GONE);
        filterResultZero.setVisibility(View.VISIBLE);
        setEditIconEnabled(false);
    }

    @Override
    public void showCompletedTransactions(List<UserBinderTransaction> transactions)
    {
        filterResultZero.setVisibility(View.GONE);
        pendingRoot.setVisibility(View.VISIBLE);
        pendingAdapter.setTransactions(transactions);
        updatePendingCount();
    }

    private void updateActionRequiredCount()
    {
        // The badge is grey at 0 and red for any other count, and always shows the number.
        int count = actionRequiredAdapter.getItemCount();
        if (actionRequiredCount != null) {
            actionRequiredCount.setBackgroundResource(count == 0 ? R.drawable.mep_transaction_gray_badge_bg : R.drawable.mep_transaction_red_badge_bg);
        }
        if (actionRequiredCount != null) {
            actionRequiredCount.setText(String.valueOf(count));
        }
    }

    private void updatePendingCount()
    {
        int count = pendingAdapter.getItemCount();
        if (pendingCount != null) {
            pendingCount.setText(String.valueOf(count));
        }
    }

    /**
     * Reports 0 whenever the panel is not shown on screen, including when a parent is hidden, so
     * the host never reserves space for a hidden panel.
     */
    private void reportTotalHeight()
    {
        int measuredHeight = editTotalLayout.getHeight();

        if (!editTotalLayout.isShown()) {
            measuredHeight = 0;
        }

        if (listener != null) {
            listener.onTotalHeightChanged(measuredHeight);
        }
    }


    @Override
    public void updateTotals()
    {
        // Groups the selected rows by their filter currency and sums the amount of each. For
        // example USD "10.5", USD "4.5" and EUR "3" give USD 15.0 then EUR 3.0, in order of first
        // appearance because the map is a LinkedHashMap.
        List<UserBinderTransaction> selectedTransactions = actionRequiredAdapter.getSelectedTransactions();
        LinkedHashMap<String, Double> currencyTotals = new LinkedHashMap<>();

        // With nothing selected the panel gets a single zero entry and approve is disabled.
        if (selectedTransactions.isEmpty()) {
            currencyTotals.put("", 0.0);
            approveButton.setEnabled(false);
        } else {
            for (UserBinderTransaction transaction : selectedTransactions) {
                Map<String, String> formFields = transaction.getFilter();
                // A row missing either field adds nothing to the totals yet still enables approve;
                // an amount that is not a number makes Double.valueOf throw.
                if (formFields != null && formFields.containsKey("currency") && formFields.containsKey("amount")) {
                    String currency = formFields.get("currency");
                    String amount = formFields.get("amount");
                    if (currencyTotals.containsKey(currency)) {
                        Double sum = currencyTotals.get(currency) + Double.valueOf(amount);
                        currencyTotals.put(currency, sum);
                    } else {
                        currencyTotals.put(currency, Double.valueOf(amount));
                    }
                }
            }
            approveButton.setEnabled(true);
        }

        // With more than maxVisibleRows currencies the list height is fixed to that many item
        // heights, for example 7 currencies give a list 5 rows tall; otherwise it wraps its
        // content.
        LinearLayout.LayoutParams params = currencyTotals.size() > maxVisibleRows ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.transaction_edit_total_item_height) * maxVisibleRows) : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        totalRecyclerView.setLayoutParams(params);

        totalAdapter.setTotals(currencyTotals);
        // When every selectable row is selected the item turns into deselect-all. With no
        // selectable rows and nothing selected the counts are both 0, so it shows deselect-all
        // too.
        if (selectedTransactions.size() == actionRequiredAdapter.countSelectableTransactions()) {
            selectAllMenuItem.setIcon(R.drawable.ic_deselect_all);
            canSelectAll = false;
        } else {
            selectAllMenuItem.setIcon(R.drawable.ic_select_all);
            canSelectAll = true;
        }
        // The title is changed only in selection mode, showing the number of selected rows or the
        // plain prompt when the count is 0.
        if (selectionMode) {
            if (selectedTransactions.size() == 0) {
                if (toolbar != null) {
                    toolbar.setTitle(getString(R.string.Select_Items));
                }
            } else if (toolbar != null) {
                toolbar.setTitle(getString(R.string.x_selected, selectedTransactions.size()));
            }
        }

    }

    @Override
    public void onConditionClick(TaskCondition condition)
    {
        // A tapped chip removes its condition, the chip row is hidden once none remain, and the
        // presenter reloads with the remaining filters.
        if (filterAdapter != null) {
            filterAdapter.removeFilter(condition);
            filterAdapter.notifyDataSetChanged();
            filterRecycler.setVisibility(filterAdapter.getFilters().isEmpty() ? View.GONE : View.VISIBLE);
            pushSelectedFilters();
        }
    }

    public void setListActionListener(ListActionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns false after leaving selection mode, with the selection cleared and the normal
     * toolbar restored. Otherwise it clears notifications through the presenter, ends the activity
     * and returns true.
     */
    public boolean handleBackPress()
    {
        if (selectionMode) {
            selectionMode = false;
            if (actionRequiredAdapter != null) {
                actionRequiredAdapter.clearSelection();
            }
            updateSelectionMode();
            return false;
        } else {
            if (presenter != null) {
                presenter.clearNotifications();
            }
            V1().finish();
            return true;
        }
    }
}
