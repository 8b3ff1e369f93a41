/*
 * Presenter contract over a SignerView and Binder2 data, adding calls for signing permission,
 * signer and binder lists, showing a signature file, loading and empty states, reloading and a
 * saved-signature notice.
 */
package app.esign;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

public interface SignatureView extends Presenter<SignerView, Binder2> {
    void setSignAllowed(boolean allowed);

    void showSigners(List<UserBase> signers);

    void showSignature(SignatureFile signatureFile);

    void setLoading(boolean loading);

    void showEmptyState();

    void showBinders(List<SignatureRequest> binders);

    void reload();

    void showSignatureFile(SignatureFile signatureFile);

    void onSignatureSaved();
}
