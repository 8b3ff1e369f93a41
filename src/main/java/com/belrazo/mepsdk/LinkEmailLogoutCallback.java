/*
 * Continues an email link after a LOGGED_OUT account was deleted. It reads the arguments stored in
 * the owning LinkEmailCallback and calls doLinkWithEmail on success and on failure alike, so a
 * failed deletion never blocks linking.
 */
package com.belrazo.mepsdk;

import app.callback.Callback;

class LinkEmailLogoutCallback implements Callback<Void> {

    final LinkEmailCallback owner;

    LinkEmailLogoutCallback(LinkEmailCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onCompleted(Void aVoid) {
        final LinkEmailCallback cb = this.owner;
        MepClientInternal.doLinkWithEmail(cb.email, cb.password, cb.token, cb.geo, cb.secureToken, cb.encryptDomain, cb.encryptDomain2, cb.callback);
    }

    @Override
    public void onError(int i, String s) {
        final LinkEmailCallback cb = this.owner;
        MepClientInternal.doLinkWithEmail(cb.email, cb.password, cb.token, cb.geo, cb.secureToken, cb.encryptDomain, cb.encryptDomain2, cb.callback);
    }
}
