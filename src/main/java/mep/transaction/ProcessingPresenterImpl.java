/*
 * Shows bulk transaction-processing progress on a ProcessingView. setData must run before
 * attachView, which registers this presenter with the processor and the feed cache and pushes the
 * current counts. Later results arrive through onProcessResult and are posted to the main thread.
 * detachView only drops the view while cleanup unregisters both listeners, so both are needed to
 * stop callbacks.
 */
package mep.transaction;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.util.Log;

import app.binder.process.TransactionProcessor;
import app.board.ChangeListener;
import app.board.SessionManager;
import app.board.TransactionFeedCache;

import java.util.Collection;

public class ProcessingPresenterImpl implements ProcessingPresenter, TransactionProcessor.ProcessListener, ChangeListener<UserBinderTransaction> {
    private static final String TAG = "c";

    private ProcessingView view;
    private TransactionProcessor transactionManager;
    private TransactionFeedCache transactionSource;

    /**
     * When total equals success plus failure, nothing is outstanding and the view is reset; for
     * example counts 5, 3, 2 show 0, 0, 0, while 5, 3, 1 show 5, 3, 1.
     */
    private void updateProgress() {
        Log.d(TAG, "getProcessingInfo");
        // The counts are total, success and failure, in the order showProcessProgress takes them.
        int [] progress = transactionManager.getProgressCounts();

        // 未处理项目为0
        if (progress[0] == (progress[1] + progress[2]))
        {
            if (view != null)
            {
                view.showProcessProgress(0, 0, 0);
            }
        }
        else
        {
            if (view != null)
            {
                view.showProcessProgress(progress[0], progress[1], progress[2]);
            }
        }
    }

    @Override
    public void setData(Void arg) {
        // Both collaborators are fetched here, so attachView before setData skips registration and
        // the null checks elsewhere turn calls into no-ops.
        transactionManager = TransactionProcessor.getInstance();
        transactionSource = SessionManager.getInstance().getContactManager();
    }

    @Override
    public void onCreated2(Collection<UserBinderTransaction> items) {

    }

    @Override
    public void onUpdated2(Collection<UserBinderTransaction> items) {

    }

    @Override
    public void onDeleted2(Collection<UserBinderTransaction> items) {

    }

    @Override
    public void attachView(ProcessingView view) {
        this.view = view;

        if (transactionSource != null) {
            transactionSource.addListener(this);
        }

        if (transactionManager != null) {
            transactionManager.addListener(this);
        }

        updateProgress();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void refreshProgress() {
        updateProgress();
    }

    @Override
    public void onProcessResult(int total, int success, int failure) {
        Log.d(TAG, "onProcessResult");

        // Posting to the main looper keeps the view update on the UI thread whatever thread calls
        // this; view is read when the task runs, so a detach in between skips the update.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.showProcessProgress(total, success, failure);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Leaves view untouched; detachView is what clears it.
        if (transactionManager != null) {
            transactionManager.removeListener(this);
        }

        if (transactionSource != null) {
            transactionSource.removeListener(this);
        }
    }

    @Override
    public void retryProcessing() {
        if (transactionManager != null) {
            transactionManager.processPending();
        }
    }
}
