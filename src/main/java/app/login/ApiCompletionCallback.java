/*
 * Continues after the current session is unlinked. On success it starts onboarding for the
 * fragment's domain with the captured email, phone and QR token; on failure it shows the
 * fragment's generic error alert.
 */
package app.login;

import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.sdk.common.ApiCallback;

class ApiCompletionCallback implements ApiCallback<Void> {
    final SignUpFragment fragment;
    final String email;
    final String phone;
    final String qrToken;
    @Override
    public void onCompleted(Void result) {
        MoxoSchemeActivity.startOnBoardingWithAppLink(fragment.domain, email, phone, qrToken);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        fragment.showGeneralError();
    }

    ApiCompletionCallback(SignUpFragment fragment, String email, String phone, String qrToken) {
        this.fragment = fragment;
        this.email = email;
        this.phone = phone;
        this.qrToken = qrToken;
    }
}
