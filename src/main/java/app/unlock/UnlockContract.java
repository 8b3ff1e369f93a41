/*
 * Declares the unlock-screen presenter operations: sign-in by account, phone number, credentials
 * or access token, plus fetching a mock org id. UnlockPresenter implements it for an UnlockView.
 */
package app.unlock;

import com.belrazo.binder.ui.base.Presenter;

/**
 * Presenter contract for the unlock screen.
 */
public interface UnlockContract extends Presenter<UnlockView, String> {

    void loginWithAccount(String orgId, String firstName, String lastName,
                          String account, String password, String code, String code2, boolean isPhoneNumber);

    /**
     * 登录org
     */
    void loginWithPhoneNumber(String orgId, String phoneNumber, String orgToken, String countryCode, String accountCheckKey2);

    /**
     * In UnlockPresenter the last flag only decides whether progress is shown.
     */
    void login(String orgId, String userNo, String password, String verificationCode, String accountCheckKey2, boolean remember);

    /**
     * login by orgId/userNo/orgToken
     */
    void loginWithAccessToken(String orgId, String user, String orgToken, boolean remember);

    void fetchMockOrgId2();
}
