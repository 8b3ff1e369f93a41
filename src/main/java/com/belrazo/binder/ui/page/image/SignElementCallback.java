package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.binder.model.BinderElement;
import app.binder.model.SignatureElement;

import app.callback.Callback;

class SignElementCallback implements Callback<Void> {
    final String id;
    final BinderElement element;
    final SignatureElement signatureElement;
    final String firstName;
    final String firstPath;
    final CreateSignatureCallback createCallback;


    SignElementCallback(CreateSignatureCallback createCallback, SignatureElement signatureElement, String firstName, String firstPath, BinderElement element, String id) {
        this.createCallback = createCallback;
        this.signatureElement = signatureElement;
        this.firstName = firstName;
        this.firstPath = firstPath;
        this.element = element;
        this.id = id;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(PageElementPresenter.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);
        // firstName and firstPath are null when no names or paths were supplied, and they are
        // passed through as they are.
        createCallback.svc.repository.updateTodo(signatureElement, createCallback.svgTag, firstName, firstPath, new SignElementOfflineCallback(this));
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(PageElementPresenter.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
        createCallback.svc.handleError(errCode, errMsg, createCallback.cb);
    }
}
