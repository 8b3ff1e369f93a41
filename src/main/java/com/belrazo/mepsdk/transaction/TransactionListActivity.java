/*
 * Hosts the transaction list and the screens opened from it (search, filter, closed-transaction
 * summary and transaction-type picker) in one fragment container. Each screen is added on top and
 * pushed to the back stack. Listener callbacks wire the fragments together: filter results go back
 * to the list or summary that opened the filter, and picker selections reach the current filter
 * fragment when the picker is popped. A processing presenter reports counts to
 * showProcessProgress, which drives a progress banner over the fragments. Back stack changes
 * refresh that banner when the list or summary is on top and hide it otherwise.
 */
package com.belrazo.mepsdk.transaction;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.transaction.closed.ClosedTransactionsFragment;
import app.transaction.search.TransactionSearchFragment;
import app.transactions.filter.TaskCondition;
import app.transactions.filter.TransactionFilterFragment;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.util.Log;
import mep.transaction.ProcessingPresenter;
import mep.transaction.ProcessingPresenterImpl;
import mep.transaction.ProcessingView;
import mep.transaction.TransactionTypeFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionListActivity extends BaseActivity2 implements ProcessingView, View.OnClickListener {

    public static final String TAG = TransactionListActivity.class.getName();
    private View processView;
    private ImageView errorIcon;
    private TextView retryButton;
    private TextView processInfoText;
    private ProgressLineView progressLine;

    /**
     * Kept so the activity can attach listeners; after recreation onCreate points these at the
     * fragments the fragment manager restored.
     */
    private TransactionListFragment listFragment;
    private TransactionFilterFragment filterFragment;
    private ClosedTransactionsFragment summaryFragment;

    /**
     * An Application context has no task of its own, and starting an activity from it needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TransactionListActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * success plus failure is how many are handled, and failure is the count shown as
     * failed.
     */
    @Override
    public void showProcessProgress(int total, int success, int failure) {
        Log.d(TAG, "updateProcessView " + total + " - " + success + " - " + failure);
        // A total of 0 or less means nothing to process, so the bar is hidden.
        if (total > 0) {
            // When every transaction succeeded, the banner is hidden without looking at the other
            // counts.
            if (total == success) {
                processView.setVisibility(View.GONE);
            } else {
                processView.setVisibility(View.VISIBLE);
                // Example: total 10, success 4, failure 2 gives 6 handled and a bar at 0.6. Total 10,
                // success 7, failure 3 gives 10, so the failure text reads 3 out of 10.
                int processed = success + failure;
                if (processed < total) {
                    errorIcon.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    processInfoText.setText(R.string.Processing_transactions);
                    // show progress line view
                    float progressRatio = (float) processed / total;
                    progressLine.setProgress(progressRatio);
                } else if (success == total) {
                    processView.setVisibility(View.GONE);
                } else {
                    // Every transaction has been handled but some failed, so the banner shows the
                    // error icon, the retry button and the failure text, then hides itself after
                    // five seconds.
                    if (failure > 0) {
                        errorIcon.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        processInfoText.setText(getString(R.string.Failed_processing_out_of, failure, total));
                        progressLine.setProgress(0);

                        // Message code 0 is what onClick removes on retry, so pressing retry
                        // cancels the pending auto-hide.
                        hideHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                    }
                }
            }
        } else {
            processView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the banner on any message it receives, and it runs on the looper of the thread that
     * builds the activity, so it may touch views.
     */
    Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            processView.setVisibility(View.GONE);
        }
    };

    /**
     * Created at the end of onCreate and cleared in onDestroy, so the back stack listener and
     * onClick check it for null.
     */
    private ProcessingPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_transaction_list);
        processView = findViewById(R.id.layout_process);

        errorIcon = (ImageView) findViewById(R.id.iv_error);

        retryButton = (TextView) findViewById(R.id.tv_try_again);
        retryButton.setOnClickListener(this);

        processInfoText = (TextView) findViewById(R.id.tv_process_info);
        progressLine = (ProgressLineView) findViewById(R.id.progressLineView);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After every back stack change, the fragment now in the container decides the banner's
        // fate: list or summary asks the presenter for fresh progress, and anything else passes a
        // total of 0 to hide it.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                Fragment fragment = fragmentManager.findFragmentById(R.id.layout_fragment);

                if (fragment instanceof TransactionListFragment || fragment instanceof ClosedTransactionsFragment) {
                    if (presenter != null)
                        presenter.refreshProgress();
                } else {
                    showProcessProgress(0, 0, 0);
                }
            }
        });


        // After recreation the fragment manager has already restored the fragments, so none are
        // added. The fields are re-pointed at the restored instances and the filter and summary
        // listeners are attached again. If several fragments of one type exist, the field keeps
        // the last one in the list.
        if (savedInstanceState != null) {
            List<Fragment> list = fragmentManager.getFragments();
            if (list != null) {
                for (Fragment fragment : list) {
                    if (fragment instanceof TransactionListFragment) {
                        listFragment = (TransactionListFragment) fragment;
                    } else if (fragment instanceof TransactionFilterFragment) {
                        filterFragment = (TransactionFilterFragment) fragment;
                    } else if (fragment instanceof ClosedTransactionsFragment) {
                        summaryFragment = (ClosedTransactionsFragment) fragment;
                    }
                }
                showFilterFragment();
                showSummaryFragment();
            }
        } else if (fragmentManager.findFragmentById(R.id.layout_fragment) == null) {
            Bundle args = new Bundle();
            listFragment = new TransactionListFragment();
            listFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment,
                    listFragment, TransactionListFragment.TAG).addToBackStack(TransactionListFragment.TAG).commit();
        }

        // Set on every onCreate, including after recreation, so the list's actions always reach
        // this activity.
        if (null != listFragment)
        listFragment.setListActionListener(new TransactionListFragment.ListActionListener() {
            @Override
            public void onSearchClicked() {
                TransactionSearchFragment fragment = new TransactionSearchFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(R.id.layout_fragment,
                        fragment, TransactionSearchFragment.TAG).addToBackStack(TransactionTypeFragment.TAG).commit();
            }

            @Override
            public void onFilterClicked(List<TaskCondition> preRequs) {
                // commit only schedules the transaction, so arguments set right after it still
                // come before the fragment is attached. The cast requires the passed list to
                // implement Serializable, as ArrayList does.
                filterFragment = new TransactionFilterFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment,
                        filterFragment, TransactionFilterFragment.TAG).addToBackStack(TransactionFilterFragment.TAG).commit();
                Bundle args = new Bundle();
                args.putSerializable("arg_transaction_filter", (Serializable) preRequs);
                filterFragment.setArguments(args);
                // Attaches the listener that sends this filter's results to the list fragment.
                showFilterFragment();
            }

            @Override
            public void onClosedClicked() {
                summaryFragment = new ClosedTransactionsFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment,
                        summaryFragment, ClosedTransactionsFragment.TAG).addToBackStack(TransactionTypeFragment.TAG).commit();
                showSummaryFragment();
            }

            @Override
            public void onTotalHeightChanged(int heightOffset) {
                setProcessOffset(heightOffset);
            }
        });

        presenter = new ProcessingPresenterImpl();
        presenter.setData(null);
        presenter.attachView(this);
    }

    /**
     * Filter results go to the list fragment, and picker requests push a type picker built from
     * the arguments the filter supplies.
     */
    private void showFilterFragment() {
        if (filterFragment != null)
        filterFragment.setListener(new TransactionFilterFragment.TransactionFilterListener() {
            @Override
            public void onFilterResult(ArrayList<TaskCondition> updateFilters) {
                if (listFragment != null) {
                    listFragment.setFilterItems(updateFilters);
                }
            }

            @Override
            public void onPickerRequest(Bundle args) {
                TransactionTypeFragment fragment = new TransactionTypeFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment,
                        fragment, TransactionTypeFragment.TAG).addToBackStack(TransactionTypeFragment.TAG).commit();
                fragment.setArguments(args);
            }
        });
    }

    private void showSummaryFragment() {

        if (summaryFragment != null)
        summaryFragment.setFilterListener(new ClosedTransactionsFragment.OnFilterActionListener() {
            @Override
            public void onFilterClicked(List<TaskCondition> preRequs) {
                filterFragment = new TransactionFilterFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment,
                        filterFragment, TransactionFilterFragment.TAG).addToBackStack(TransactionFilterFragment.TAG).commit();
                Bundle args = new Bundle();
                args.putBoolean("arg_closed", true);
                args.putSerializable("arg_transaction_filter", (Serializable) preRequs);
                filterFragment.setArguments(args);
                filterFragment.setListener(new TransactionFilterFragment.TransactionFilterListener() {
                    @Override
                    public void onFilterResult(ArrayList<TaskCondition> filters) {
                        if (summaryFragment != null) {
                            summaryFragment.setFilterTransactions(filters);
                        }
                    }

                    @Override
                    public void onPickerRequest(Bundle args) {
                        TransactionTypeFragment fragment = new TransactionTypeFragment();
                        getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment,
                                fragment, TransactionTypeFragment.TAG).addToBackStack(TransactionTypeFragment.TAG).commit();
                        fragment.setArguments(args);
                    }
                });
            }

            @Override
            public void onSearchClicked() {
                TransactionSearchFragment fragment = new TransactionSearchFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().add(R.id.layout_fragment,
                        fragment, TransactionSearchFragment.TAG).addToBackStack(TransactionTypeFragment.TAG).commit();
                // arg_closed tells the search fragment it was opened from the closed-transaction
                // summary.
                Bundle args = new Bundle();
                args.putBoolean("arg_closed", true);
                fragment.setArguments(args);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Nulling the presenter after cleanup makes the null checks in the back stack listener and
        // onClick skip it from then on.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        // With at most one fragment there is nothing above the list to pop, so the back press goes
        // to the list fragment.
        int size = fragmentList.size();
        if (size <= 1) {
            if (listFragment != null)
                listFragment.handleBackPress();
        } else {
            // The last fragment in the manager's list is taken as the one on top.
            Fragment fragment = fragmentList.get(size - 1);
            // Before a type picker is popped, its selected items and the request code from its
            // arguments go to the current filter fragment.
            if (!(fragment instanceof TransactionFilterFragment) && fragment instanceof TransactionTypeFragment) {
                TransactionTypeFragment fragment2 = (TransactionTypeFragment) fragment;
                if (filterFragment != null) {
                    filterFragment.onPickerResult(fragment.getArguments().getInt("arg_request_code"),
                            fragment2.getSelectedItems());
                }
            }
            // popBackStack is asynchronous, so the back stack listener above updates the banner
            // once the pop has run.
            fragmentManager.popBackStack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button takes the same path as the back button; the result of super is
        // still returned, so the event is not marked handled here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void setProcessOffset(int heightOffset) {
        // Moves the banner up by the offset the list reports, so an offset of 40 pixels raises it
        // by 40.
        processView.setTranslationY(-heightOffset);
    }

    @Override
    public void onClick(View v) {
        // A retry asks the presenter to process again and cancels the pending auto-hide, so the
        // banner stays up for the new progress.
        if (v.getId() == R.id.tv_try_again) {
            if (presenter != null) {
                presenter.retryProcessing();
                hideHandler.removeMessages(0);
            }
        }
    }
}
