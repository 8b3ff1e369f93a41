/*
 * Operations a presenter offers a SignatureDialogView over a SignatureFile: binder setup, rename,
 * signing, saving a titled and colored signature, and lookups of ids, paths and default names.
 */
package app.esign;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.Presenter;

public interface SignatureContract extends Presenter<SignatureDialogView, SignatureFile> {

    void setBinderObject(Binder2 binderObject);

    void renameSignature(String newName);

    void startSigning(Binder2 binder);

    void saveSignature(String title, int color, boolean saveFlag);

    String getBinderId();

    void getSignaturePath();

    String getDefaultSignatureName();
}
