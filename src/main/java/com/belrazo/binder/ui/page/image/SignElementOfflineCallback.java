package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.callback.Callback;

class SignElementOfflineCallback implements Callback<Void> {
    final SignElementCallback signCallback;

    SignElementOfflineCallback(SignElementCallback signCallback) {
        this.signCallback = signCallback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(PageElementPresenter.TAG, "signElementOffline - onCompleted() called with: response = {}", response);
        if (signCallback.createCallback.svc.view != null) {
            signCallback.createCallback.svc.view.remapId(signCallback.createCallback.clientId, signCallback.element.getId());
        }
        // signCallback.id is the server id, which is the id the view uses after the remapping
        // above.
        if (signCallback.createCallback.svc.view != null && signCallback.firstName != null && signCallback.firstPath != null) {
            signCallback.createCallback.svc.view.updateTextContent(signCallback.id);
        }

        if (signCallback.createCallback.cb != null) {
            signCallback.createCallback.cb.onCompleted(null);
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(PageElementPresenter.TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
        signCallback.createCallback.svc.handleError(errCode, errMsg, signCallback.createCallback.cb);
    }
}
