package app.signature.decline;

import com.belrazo.binder.ui.base.BaseView;

/**
 * Implemented by the decline screen. The presenter calls it when the watched file appears in a
 * signature update.
 */
public interface DeclineReasonView extends BaseView {

    void showFileDeletedAlert();
}
