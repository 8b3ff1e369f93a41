/*
 * View contract that SignerPresenter calls to show signers, save and delete results, errors,
 * completion, the file to open or the self-sign prompt.
 */
package app.esign;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface SignerView extends BaseView {

    void showSelfSignPrompt();

    void showSignatureFile(String binderId, SignatureFile signatureFile);

    void showSaveResult(boolean success);

    void setSignatureCompleted(boolean completed);

    void showSignatureDone();

    void showSigners(List<UserBase> signers);

    void showDeleteSuccess();

    void showError(boolean alreadyDeleted);

    void showNetworkError();
}
