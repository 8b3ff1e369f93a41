/*
 * Receives the result of an account-status lookup by domain while linking by email in
 * multi-account mode, and decides whether a stale account must be removed before linking. If the
 * lookup returns an account whose status is LOGGED_OUT, that account is deleted first and
 * LinkEmailLogoutCallback continues the link. A null result, any other status, or a failed lookup
 * goes straight to MepClientInternal.doLinkWithEmail. The fields hold linkWithEmail2's arguments
 * unchanged, so every path links with the same values.
 */
package com.belrazo.mepsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import app.binder.model.AccountEntity;
import app.callback.Callback;

class LinkEmailCallback implements Callback<AccountEntity> {

    final String email;
    final String password;
    final String token;
    final String geo;
    final boolean secureToken;
    final String encryptDomain;
    final String encryptDomain2;
    /**
     * Final caller callback, forwarded untouched to doLinkWithEmail, which ends up completing or
     * failing it.
     */
    final ApiCallback callback;

    LinkEmailCallback(@NonNull final String email,
                      @NonNull final String password,
                      @Nullable final String token,
                      String geo,
                      boolean secureToken,
                      String encryptDomain,
                      String encryptDomain2,
                      @NonNull final ApiCallback cb) {
        this.email = email;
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
        Log.d("MEPClientInternal", "linkWithEmail(), account={}, state={}", existingEntity, existingEntity != null ? existingEntity.getStatus() : null);
        // Only a LOGGED_OUT entry is deleted; an active or other-status account for the same
        // domain is left in place and linking proceeds over it.
        if (existingEntity != null && existingEntity.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount2(existingEntity, new LinkEmailLogoutCallback(this));
        } else {
            MepClientInternal.doLinkWithEmail(email, password, token, geo, secureToken, encryptDomain, encryptDomain2, callback);
        }
    }

    @Override
    public void onError(int i, String s) {
        // A failed lookup is logged at debug level only and does not stop linking: the link is
        // attempted as if no account existed.
        Log.d("MEPClientInternal", "linkWithEmail(), account query failed, code={}, msg={}", i, s);
        MepClientInternal.doLinkWithEmail(email, password, token, geo, secureToken, encryptDomain, encryptDomain2, callback);
    }
}
