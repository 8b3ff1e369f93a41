/*
 * Receives the result of an account-status lookup by domain while linking by phone in
 * multi-account mode. A LOGGED_OUT account for that domain is deleted first through
 * LinkPhoneLogoutCallback; a null result, any other status, or a failed lookup links at once
 * through MepClientInternal.doLinkWithPhoneNumber. The password field carries whatever
 * linkWithPhoneNumber2 passes as countryCode, and all fields are forwarded unchanged on every
 * path.
 */
package com.belrazo.mepsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import app.binder.model.AccountEntity;
import app.callback.Callback;

class LinkPhoneCallback implements Callback<AccountEntity> {

    final String phone;
    final String password;
    final String token;
    final String geo;
    final boolean secureToken;
    final String encryptDomain;
    final String encryptDomain2;
    /**
     * Nullable here, unlike the email flow; doLinkWithPhoneNumber checks it before every call.
     */
    final ApiCallback callback;
    LinkPhoneCallback(@NonNull final String phone,
                      @NonNull final String password,
                      @Nullable final String token,
                      String geo,
                      boolean secureToken,
                      String encryptDomain,
                      String encryptDomain2,
                      @Nullable final ApiCallback cb) {
        this.phone = phone;
        this.password = password;
        this.token = token;
        this.geo = geo;
        this.secureToken = secureToken;
        this.encryptDomain = encryptDomain;
        this.encryptDomain2 = encryptDomain2;
        this.callback = cb;
    }

    @Override
    public void onCompleted(AccountEntity existingEntity) {
        Log.d("MEPClientInternal", "linkWithPhoneNumber(), account={}, state={}", existingEntity, existingEntity != null ? existingEntity.getStatus() : null);
        // Only a LOGGED_OUT entry is removed before linking; accounts in any other state are kept.
        if (existingEntity != null && existingEntity.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount2(existingEntity, new LinkPhoneLogoutCallback(this));
        } else {
            MepClientInternal.doLinkWithPhoneNumber(phone, password, token, geo, secureToken, encryptDomain, encryptDomain2, callback);
        }
    }

    @Override
    public void onError(int i, String s) {
        // Lookup failure is logged and linking continues as though no account existed.
        Log.d("MEPClientInternal", "linkWithPhoneNumber(), account lookup failed, code={}, msg={}", i, s);
        MepClientInternal.doLinkWithPhoneNumber(phone, password, token, geo, secureToken, encryptDomain, encryptDomain2, callback);
    }
}
