/*
 * Finds one transaction inside a binder and passes it to an attached TransactionChatView.
 * openTransaction calls resolveTransaction, which looks the binder up through
 * UserBinderInteractorImpl. When the binder reports isTransaction, the transaction is picked from
 * the binder's own list. Otherwise loadTransactionsFromServer creates a BinderRepository, waits
 * for its binder-load event and only then fetches the transaction list. Both paths end in
 * findTransactionById, which matches the id against each item's sequence number. The repository is
 * kept in transactionService and shared with showTransactionSummary and cleanup; view is null
 * after detachView, so each view call checks it first.
 */
package app.binder.process;

import androidx.annotation.NonNull;

import app.binder.model.FeedItem;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.util.Log;

import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.UserBinderInteractorImpl;

import java.util.List;

public class TransactionChatPresenter implements Presenter<TransactionChatView, Void> {

    /**
     * Set by attachView and cleared by detachView; asynchronous callbacks can arrive after detach,
     * so every use checks it for null.
     */
    private TransactionChatView view;

    /**
     * Created on the first server load and released by cleanup. While it is null,
     * showTransactionSummary does nothing, so a summary can only be fetched after
     * loadTransactionsFromServer has run.
     */
    private BinderApi2 transactionService;

    public void attachView(TransactionChatView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    public void onRestore(Void context) {
    }

    /**
     * A null result is only logged. A UserBinderTransaction goes straight to the view, while a
     * plain BinderTransaction first fetches a summary feed item. The UserBinderTransaction test
     * comes first, so an object matching both types takes the direct path.
     */
    public void openTransaction(String binderId, final String transactionId) {
        resolveTransaction(binderId, transactionId, new Callback<Object>() {
            @Override
            public void onCompleted(Object object) {
                if (object == null) {
                    Log.i("ChatContract.Presenter", "Can not find transaction. binderId = {} txId = {}",
                            binderId, transactionId);
                } else {
                    if (object instanceof UserBinderTransaction) {
                        UserBinderTransaction userTx = (UserBinderTransaction) object;
                        if (view != null) {
                            view.showUserTransaction(userTx);
                        }
                    } else if (object instanceof BinderTransaction) {
                        BinderTransaction transaction = (BinderTransaction) object;
                        showTransactionSummary(transaction);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Resolve UserBinderTransaction or BinderTransaction
     */
    public void resolveTransaction(@NonNull final String binderId, @NonNull final String transactionId, @NonNull final Callback<Object> callback) {
        // There are three outcomes: a missing binder completes with null, a binder whose
        // isTransaction is true is searched locally, and any other binder defers to
        // loadTransactionsFromServer. Lookup errors are forwarded unchanged.
        UserBinderInteractorImpl interactor = new UserBinderInteractorImpl();
        interactor.fetchUserBinderByEmail(binderId, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (userBinder == null) {
                    callback.onCompleted(null);
                } else if (userBinder.isTransaction()) {
                    BinderTransaction transaction = findTransactionById(transactionId, userBinder.retrieveTransactions());
                    callback.onCompleted(transaction);
                } else {
                    loadTransactionsFromServer(binderId, transactionId, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });

    }

    /**
     * Loading Transactions from server.
     */
    private void loadTransactionsFromServer(@NonNull final String binderId, @NonNull final String transactionId,
                                            @NonNull final Callback<Object> callback) {

        // Reduces the fetched list to the single matching transaction, or to null when no sequence
        // matches; a missing id is reported through onCompleted, not onError.
        final Callback listCallback = new Callback<List<BinderTransaction>>() {
            @Override
            public void onCompleted(List<BinderTransaction> transactionList) {
                BinderTransaction transaction = findTransactionById(transactionId, transactionList);
                callback.onCompleted(transaction);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        };

        // Fetch transactions when the online state changes.
        BinderApi2.NoOpBinderEventListener listener = new BinderApi2.NoOpBinderEventListener() {
            @Override
            public void onBinderLoadSuccess(boolean isOnline) {
                // The transaction list is requested only here, after the binder itself has loaded;
                // the isOnline flag does not affect it.
                if (transactionService != null) {
                    transactionService.fetchTransactions(listCallback);
                }
            }

            // This hook, onFailure and onRequestError all forward to the caller's onError, so the
            // caller gets the same error callback whichever stage fails.
            @Override
            public void onError2(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }

            @Override
            public void onRequestError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        };

        // The listener is registered only when the repository is first created; a later call
        // reuses the existing repository together with the listener registered on that first call.
        if (transactionService == null) {
            transactionService = new BinderRepository();
            transactionService.addEventListener(listener);
        }

        // This method fetches the transaction list only from onBinderLoadSuccess in the listener.
        transactionService.fetchBinderInfo(binderId, null);

    }

    private void showTransactionSummary(BinderTransaction transaction) {
        if (transactionService != null) {
            // The feed item reaches the view only when both it and the view are non-null; errors
            // are dropped.
            transactionService.fetchTagInfo(transaction, new Callback<FeedItem>() {
                @Override
                public void onCompleted(FeedItem feedItem) {
                    if (view != null && feedItem != null) {
                        view.showSummary(feedItem);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }
    /**
     * Compares the decimal string of each sequence number with transactionId, so an id of "7"
     * matches sequence 7 but "07" matches nothing. The first match wins, and an empty list yields
     * null.
     */
    private BinderTransaction findTransactionById(@NonNull final String transactionId, @NonNull List<? extends BinderTransaction> transactionList) {
        for (BinderTransaction transaction : transactionList) {
            if (String.valueOf(transaction.getSequence()).equals(transactionId)) {
                return transaction;
            }
        }
        return null;
    }

    @Override
    public void cleanup() {
        // Nulling the field after cleanup makes the next server load build and register a new
        // repository.
        if (transactionService != null) {
            transactionService.cleanup();
            transactionService = null;
        }
    }
}
