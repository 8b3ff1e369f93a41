/*
 * Stores recent search queries per user in shared preferences and runs searches against the
 * transaction cache, pushing results and history to the attached view. setData must run first,
 * because it builds the per-user history key and fetches the repository and preferences that
 * searchTransactions and loadHistory use. attachView loads history into the new view immediately.
 */
package app.transaction.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.board.SessionManager;
import app.board.TransactionFeedCache;
import app.callback.ProfileInteractorImpl;
import core.AppContext;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TransactionSearchPresenterImpl implements TransactionSearchPresenter {
    private TransactionSearchView view;
    private SharedPreferences preferences;
    private String historyKey = "User_id_";
    private TransactionFeedCache repository;


    @Override
    public void searchTransactions(String string, boolean status, boolean closed) {
        // Keeps the latest queries as a comma separated list, newest first
        String list = preferences.getString(historyKey, "");
        if (TextUtils.isEmpty(list)) {
            preferences.edit().putString(historyKey, string).commit();
        } else {
            String[] items = list.split(",");
            List<String> split = Arrays.asList(items);
            // A query that is already saved leaves the list unchanged, in its old position.
            if (!split.contains(string)) {
                // With five or more saved, the oldest is cut off at the last comma: "a,b,c,d,e"
                // plus "f" becomes "f,a,b,c,d".
                if (split.size() >= 5) {
                    list = string + "," + list.substring(0, list.lastIndexOf(","));
                } else {
                    list = string + "," + list;
                }
                preferences.edit().putString(historyKey, list).commit();
            }
        }
        // The closed flag is passed only when status is true; otherwise the repository gets null.
        Boolean state = null  ;
        if (status)
            state = closed;
        List<UserBinderTransaction> transactions = repository.getTransactions(state, string);
        if (view != null) {
            // Results are copied into a new list before they reach the view.
            view.showTransactions(new ArrayList<UserBinderTransaction>(transactions));
        }
    }

    @Override
    public void loadHistory() {
        String list = preferences.getString(historyKey, "");
        if (!TextUtils.isEmpty(list)) {
            String[] items = list.split(",");
            if (view != null) {
                view.showHistory(Arrays.asList(items));
            }
        }
    }

    @Override
    public void setData(Void data) {
        // Appends the current user's id, so each user has a separate history entry.
        historyKey += ProfileInteractorImpl.getInstance().getBinderInfo().getUserId();
        repository = SessionManager.getInstance().getContactManager();
        Context context = AppContext.getContext();
        AppContext.getContext();
        preferences = context.getSharedPreferences("Transaction_search_history", Context.MODE_PRIVATE);
    }

    @Override
    public void attachView(TransactionSearchView baseView) {
        this.view = baseView;
        this.loadHistory();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        // Searching and history loading need preferences, so they must not run after cleanup.
        this.preferences = null;
    }
}
