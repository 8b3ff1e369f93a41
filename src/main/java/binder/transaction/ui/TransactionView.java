/*
 * Callbacks that TransactionPresenter makes on its view: showing an entity, step lists as added,
 * updated or deleted, attachments, a built public URL with its file name, errors, and a conflict
 * on step submission.
 */
package binder.transaction.ui;

import app.binder.files.FlowView;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.TodoEntity;

import java.util.List;

public interface TransactionView extends FlowView {

    void showEntity(EntityBase entity);

    void showTransactionChanged();

    void showSteps(List<BinderTransaction.Step> stepList);

    void showStepsUpdated(List<BinderTransaction.Step> stepList);

    void showStepsRefreshed(List<BinderTransaction.Step> stepList);

    void showAttachments(List<TodoEntity> attachments);

    /**
     * Called only for error code 409 from submitStepResponse.
     */
    void showConflictError();

    void showPublicViewUrl(String url, String displayName);

    void showError(int errorCode, String errorMessage);

    void refreshView();
}
