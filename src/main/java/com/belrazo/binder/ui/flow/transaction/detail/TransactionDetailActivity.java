/*
 * Opens one transaction of one binder, named by two ids in the launch intent, and shows it in a
 * details fragment. onCreate creates a presenter, attaches this activity as its view, then reads
 * the intent; onNewIntent repeats the read for each new intent. The presenter is asked to open a
 * transaction only when the ids change. It reports back through showSummary or
 * showUserTransaction, which place the fragment in the stack container. The presenter is cleaned
 * up on destroy.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.R;

import app.binder.model.FeedItem;
import app.binder.process.TransactionChatPresenter;
import app.binder.process.TransactionChatView;
import app.binder.process.TransactionDetailsFragment;

import java.util.Objects;

public class TransactionDetailActivity extends MXStackActivity implements TransactionChatView {

    private TransactionChatPresenter presenter;

    /**
     * Ids of the transaction last opened. They stay null until the first intent that has both ids,
     * and each later intent is compared with them.
     */
    private String binderId;
    private String transactionId;

    public static Intent createIntent(Context context, String binderId, String transactionId) {
        Intent intent = new Intent(context, TransactionDetailActivity.class);

        // An Application context has no activity task to start into, so FLAG_ACTIVITY_NEW_TASK is
        // required there. From an activity, CLEAR_TOP removes activities above an existing
        // instance of this one in the task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("binder_id", binderId);
        intent.putExtra("transaction_id", transactionId);

        return intent;
    }

    private void loadTransactionFromIntent() {
        Intent intent = getIntent();
        String binderId = intent == null ? null : intent.getStringExtra("binder_id");
        String transactionId = intent == null ? null : intent.getStringExtra("transaction_id");

        // If either id is missing or empty, the activity closes at once. The stored ids are then
        // never set from a partial intent.
        if (TextUtils.isEmpty(binderId) || TextUtils.isEmpty(transactionId)) {
            finish();
            return;
        }

        // The transaction is reopened when either the binder id or the transaction id differs
        // from the stored ones. Otherwise nothing is reloaded and the stored ids stay as they are.
        if (!Objects.equals(binderId, this.binderId) || !Objects.equals(transactionId, this.transactionId)) {
            //try open transaction
            if (presenter != null) {
                presenter.openTransaction(binderId, transactionId);
            }

            this.binderId = binderId;
            this.transactionId = transactionId;
        }
    }

    @Override
    public void showSummary(FeedItem feedItem) {
        FragmentManager fm = getSupportFragmentManager();
        // The first result adds the fragment to the empty container, and later results replace it.
        // Only one details fragment is ever in the container.
        if (fm.findFragmentById(R.id.layout_stack) == null) {
            TransactionDetailsFragment itemFragment = TransactionDetailsFragment.newFlowInstance(feedItem);
            fm.beginTransaction()
                    .add(R.id.layout_stack, itemFragment)
                    .commit();
        } else {
            TransactionDetailsFragment itemFragment = TransactionDetailsFragment.newFlowInstance(feedItem);
            fm.beginTransaction()
                    .replace(R.id.layout_stack, itemFragment)
                    .commit();
        }
    }

    @Override
    public void showUserTransaction(UserBinderTransaction transaction) {
        FragmentManager fm = getSupportFragmentManager();
        // Uses the same add-or-replace choice as showSummary, but builds the fragment from a user
        // transaction instead of a feed item.
        if (fm.findFragmentById(R.id.layout_stack) == null) {
            TransactionDetailsFragment itemFragment = TransactionDetailsFragment.newTransactionInstance(transaction, true);
            fm.beginTransaction()
                    .add(R.id.layout_stack, itemFragment)
                    .commit();
        } else {
            TransactionDetailsFragment itemFragment = TransactionDetailsFragment.newTransactionInstance(transaction, true);
            fm.beginTransaction()
                    .replace(R.id.layout_stack, itemFragment)
                    .commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new TransactionChatPresenter();
        // No saved state is passed to the presenter. It is attached before the intent is read so
        // that openTransaction has a view to report back to.
        presenter.onRestore(null);
        presenter.attachView(this);

        loadTransactionFromIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // loadTransactionFromIntent reads getIntent(). Without setIntent, the ids from the
        // original launch would be read again and the new transaction would be ignored.
        setIntent(intent);

        loadTransactionFromIntent();
    }
}
