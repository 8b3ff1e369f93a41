/*
 * Hosts a swipeable pager of transaction detail pages, one per transaction in the list its
 * presenter supplies. It keeps the toolbar title and the presenter's current transaction in step
 * with the visible page. onCreate builds the presenter and hands it the transaction passed in the
 * arguments. onResume attaches this fragment as the view and asks for a refresh, which comes back
 * through showTransactions. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, toggles pager swiping.
 */
package transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.NoScrollViewPager;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.List;

import core.IntentActions;

/**
 * This is a container fragment to hold pages of transaction fragments.
 */

public class TransactionPageFragment extends PresenterFragment<TransactionPagePresenter> implements TransactionListView, ViewPager.OnPageChangeListener {

    public static final String TAG = TransactionPageFragment.class.getSimpleName();

    private Toolbar toolbar;
    private NoScrollViewPager pager;

    private TransactionPagerAdapter adapter;
    private BinderTransaction initialTransaction;
    /**
     * Once set, this takes priority over initialTransaction when a new list arrives, so the user's
     * current page survives refreshes.
     */
    private UserBinderTransaction selectedTransaction;
    private VoiceRecordReceiver voiceReceiver;

    /**
     * All selection changes pass through here so the presenter can tell when the selected
     * transaction is deleted.
     */
    private void selectTransaction(UserBinderTransaction transaction) {
        this.selectedTransaction = transaction;
        if (presenter != null) {
            presenter.setCurrentTransaction(transaction);
        }
    }

    @Override
    public void showTransactions(List<UserBinderTransaction> transactions) {
        if (adapter != null && transactions != null) {
            // The adapter sorts this same list in place, so the index i below matches the page
            // position after sorting.
            adapter.setTransactions(transactions);
            adapter.notifyDataSetChanged();
            for (int i = 0; i < transactions.size(); i++) {
                UserBinderTransaction pTransaction = transactions.get(i);
                // Matches compare both object id and id. A match on the current selection does not
                // stop the loop, while the first match on the initial transaction returns. The
                // initial transaction is consulted only while nothing is selected yet.
                if (selectedTransaction != null) {
                    if (selectedTransaction.getObjectId().equals(pTransaction.getObjectId()) &&
                            selectedTransaction.getId().equals(pTransaction.getId())) {
                        selectTransaction(pTransaction);
                        updateTitle(pTransaction);
                        pager.setCurrentItem(i);
                    }
                } else if (initialTransaction != null) {
                    if (initialTransaction.getObjectId().equals(pTransaction.getObjectId()) &&
                            initialTransaction.getId().equals(pTransaction.getId())) {
                        selectTransaction(pTransaction);
                        updateTitle(pTransaction);
                        pager.setCurrentItem(i);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new TransactionListPresenter();

        if (getArguments() != null && getArguments().containsKey("BinderTransactionVO")) {
            // The argument is a Parcels-wrapped value object converted back to a transaction,
            // which also sets the presenter's filter.
            initialTransaction = ((BinderTransactionVO) Parcels.unwrap(getArguments().getParcelable("BinderTransactionVO"))).toBinderTransaction();
            presenter.setData(initialTransaction);
        }

        voiceReceiver = new VoiceRecordReceiver();
        IntentFilter filter = new IntentFilter(IntentActions.ACTION_VOICE_MESSAGE_RECORD);
        // Registered for the whole fragment lifetime, not just while visible, and undone in
        // onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(voiceReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (voiceReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(voiceReceiver);
            voiceReceiver = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar_transaction_page);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        pager = view.findViewById(R.id.transaction_view_pager);
        // Uses the child fragment manager because the detail pages are nested inside this
        // fragment.
        adapter = new TransactionPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        pager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (adapter != null) {
            // getTransaction returns null for an out-of-range position, in which case updateTitle
            // only logs a warning.
            selectTransaction(adapter.getTransaction(position));
            updateTitle(selectedTransaction);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            // Because the view is attached here, showTransactions cannot be reached before the
            // first resume.
            presenter.attachView(this);
            presenter.refreshTransactions();
        }
    }

    protected void updateTitle(UserBinderTransaction pUserBinderTransaction) {
        if (pUserBinderTransaction == null) {
            Log.w(TAG, "updateTitle: userBinderTransaction not initialized!");
            return;
        }
        if (toolbar != null) {
            toolbar.setTitle(pUserBinderTransaction.getTitle());
        }
    }

    @Override
    public void close() {
        // Finishes the whole host activity, not just this fragment.
        getHostActivity().finish();
    }

    public void setPagerScrollEnabled(boolean enabled) {
        if (pager != null) {
            pager.setNoScroll(enabled);
        }
    }

    class VoiceRecordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(IntentActions.ACTION_VOICE_MESSAGE_RECORD)) {
                // The extra, false when absent, is passed unchanged to setNoScroll.
                boolean isAccess = intent.getBooleanExtra("key_voice_message_record", false);
                setPagerScrollEnabled(isAccess);
            }
        }
    }


}
