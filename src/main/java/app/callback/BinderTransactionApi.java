package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.TodoEntity;

import java.util.List;

import org.json.JSONArray;

public interface BinderTransactionApi {

    /**
     * Predicate over a transaction and a JSONArray of its changes, accepted, possibly null, by
     * both queue methods.
     */
    interface TransactionFilter {
        boolean accept(BinderTransaction transaction, JSONArray changed);
    }

    interface TransactionListener {
        void onEntitiesAdded(List<TodoEntity> entities);
        void onEntitiesUpdated(List<TodoEntity> entities);
        void onEntitiesDeleted(List<TodoEntity> entities);
        void onTransactionsAdded(List<BinderTransaction.Step> transactions);
        void onTransactionsUpdated(List<BinderTransaction.Step> transactions);
        void onTransactionsDeleted(List<BinderTransaction.Step> transactions);
    }

    void commit(@Nullable Callback<Void> callback);

    void cleanup();

    void refresh();

    void dispatchTransaction(BinderTransaction transaction, TransactionListener listener);

    void deleteTransaction(long oid, @Nullable Callback<Boolean> callback);

    void queueTransaction(String oid, String status, long write_oid, @Nullable TransactionFilter filter, boolean requireGuest, @Nullable Callback<Boolean> callback);

    /**
     * Takes the same filter, guest flag and callback as queueTransaction, plus an int port.
     */
    void queueTransactionWithRetry(String selectedId, String status, long oid, int port, @Nullable TransactionFilter filter, boolean requireGuest, @Nullable Callback<Boolean> callback);

    void setStatus(@NonNull BinderFile binderFile, boolean cancelX, @Nullable Callback<Void> callback);

    void removeEntity(@NonNull String link, @Nullable Callback<Void> callback);

    void saveEntities(@NonNull List<TodoEntity> entities, @Nullable Callback<Void> callback);

    void loadMentions(Callback<List<TodoEntity>> callback);

    void fetchEntities(boolean scrollToMessage, Callback<List<TodoEntity>> callback);

    void sendTransaction(@NonNull BinderTransaction.Step stepTransaction, @NonNull BinderTransaction.StepAction a, int retry_counter, @Nullable Callback<Void> callback);

    void cancelTransaction(@NonNull BinderTransaction.Step stepTransaction, @Nullable Callback<Void> callback);

    void updateTransactionStatus(@NonNull BinderTransaction.Step stepTransaction, @NonNull String status, @Nullable Callback<Void> callback);
}
