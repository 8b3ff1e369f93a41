/*
 * Continues a phone link after a LOGGED_OUT account was deleted. It calls doLinkWithPhoneNumber
 * with the owning LinkPhoneCallback's stored values whether the deletion succeeded or failed, so
 * linking always goes on.
 */
package com.belrazo.mepsdk;

import app.callback.Callback;

class LinkPhoneLogoutCallback implements Callback<Void> {

    final LinkPhoneCallback owner;

    LinkPhoneLogoutCallback(LinkPhoneCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onCompleted(Void aVoid) {
        final LinkPhoneCallback cb = this.owner;
        MepClientInternal.doLinkWithPhoneNumber(cb.phone, cb.password, cb.token, cb.geo, cb.secureToken, cb.encryptDomain, cb.encryptDomain2, cb.callback);
    }

    @Override
    public void onError(int i, String s) {
        final LinkPhoneCallback cb = this.owner;
        MepClientInternal.doLinkWithPhoneNumber(cb.phone, cb.password, cb.token, cb.geo, cb.secureToken, cb.encryptDomain, cb.encryptDomain2, cb.callback);
    }
}
