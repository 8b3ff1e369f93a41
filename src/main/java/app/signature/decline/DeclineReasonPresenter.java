package app.signature.decline;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.binder.ui.vo.BinderObjectVO;

/**
 * Presenter for the decline-reason screen. It is also given the signature file to watch.
 */
public interface DeclineReasonPresenter extends Presenter<DeclineReasonView, BinderObjectVO> {
    void setSignatureFile(SignatureFile sign);
}
