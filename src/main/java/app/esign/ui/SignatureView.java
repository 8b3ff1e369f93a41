package app.esign.ui;

import com.belrazo.binder.model.entity.SignatureFile;

import app.binder.files.FlowView;

/**
 * Screen contract of SignatureDetailFragment, driven by SignatureViewPresenter.
 */
public interface SignatureView extends FlowView {
    /**
     * The shown signature file is no longer in its binder.
     */
    void onSignatureNotFound();

    void showGenericError();

    void refreshView();

    /**
     * The file read through the workflow step's temporary binder view token.
     */
    void showSignatureFile(SignatureFile signatureFile);

    /**
     * The signature file as loaded (or updated) in its binder.
     */
    void showSignatureFileDetails(SignatureFile signatureFile);
}
