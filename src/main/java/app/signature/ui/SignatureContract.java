/*
 * Declares the calls the signature screen makes on its presenter, which is set up with Boolean
 * data; both delete calls report back through a callback.
 */
package app.signature.ui;

import com.belrazo.binder.ui.base.Presenter;

import app.callback.Callback;

public interface SignatureContract extends Presenter<SignatureView, Boolean> {
    void updateUserSignature(String imagePath, int signatureType);
    void deleteSignature(Callback<Void> completion);

    void deleteInitials(Callback<Void> completion);

    void updateUserInitials(String imagePath);
}
