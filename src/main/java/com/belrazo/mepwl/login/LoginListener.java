/*
 * Receives a login form's submitted credentials, or its cancellation.
 */
package com.belrazo.mepwl.login;

public interface LoginListener {
    void onSubmit(String email, String password, boolean isPasswordAuth);

    void onCancel();
}
