/*
 * Continues a login after the client is unlinked. Success links the saved token through the
 * presenter, and failure shows the general error when a view is attached.
 */
package app.login;

import com.belrazo.sdk.common.ApiCallback;

class RetryLoginCallback implements ApiCallback<Void> {
    final LoginPresenterImpl presenter;
    final String token;

    RetryLoginCallback(LoginPresenterImpl presenter, String token) {
        this.presenter = presenter;
        this.token = token;
    }

    @Override
    public void onError(int code, String message) {
        if (presenter.view == null) {
            return;
        }
        presenter.view.showGeneralError();
    }

    @Override
    public void onCompleted(Void entity) {
        presenter.loginWithCredential(token);
    }
}
