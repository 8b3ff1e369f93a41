/*
 * Carries contact messages from ContactUsView to an AuthService interactor, which is created in
 * attachView. sendContactUs therefore requires a prior attachView. It shows the sending state,
 * then on either outcome reports the result and calls resetSendButton.
 */
package contactus;

import app.callback.Callback;
import app.callback.AuthService;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.sdk.common.impl.InteractorFactory;

public class ContactUsPresenterImpl extends BasePresenter<ContactUsView, Void>
        implements ContactUsPresenter {

    private AuthService interactor;

    @Override
    public void attachView(ContactUsView view) {
        super.attachView(view);
        interactor = InteractorFactory.getInstance().makeLoginInteractor();
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void sendContactUs(String orgUrl, String email, String name, String message) {
        if (view != null) {
            view.showSending();
        }
        // The callback may run after detachView, so each view call is skipped when view is null.
        interactor.sendContactUs(orgUrl, email, name, message, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.showSendSuccess();
                    view.resetSendButton();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showSendError();
                    view.resetSendButton();
                }
            }
        });
    }
}
