/*
 * Callbacks through which the contact presenter shows send progress and results.
 */
package contactus;

import com.belrazo.binder.ui.base.BaseView;

public interface ContactUsView extends BaseView {

    void resetSendButton();

    void showSending();

    void showSendError();

    void showSendSuccess();

}
