/*
 * Contract for copying a transaction with its steps into a binder, with participants and a
 * completion flag, and for attaching a file to a transaction. Results come through callbacks.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBase;

import java.util.List;

public interface TransactionInteractor {
    void copyTransactionWithSteps(@NonNull BinderTransaction transaction,
                           @NonNull Binder2 binder,
                                  List<UserBase> participants,
                           boolean complete,
                           Callback<BinderTransaction> callback);

    void addAttachment(@Nullable Binder2 binder,
                   @NonNull BinderTransaction transaction,
                   @NonNull BinderFile file,
                   Callback<List<TodoEntity>> callback);
}
