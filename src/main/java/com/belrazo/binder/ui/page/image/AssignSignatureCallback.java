package com.belrazo.binder.ui.page.image;

import com.belrazo.util.Log;

import app.binder.model.BinderElement;
import app.binder.model.SignatureElement;

import app.callback.Callback;

import config.AppConfig;

class AssignSignatureCallback implements Callback<Void> {
    final String id;
    final BinderElement element;
    final SignatureElement signatureElement;
    final CreateSignatureCallback createCallback;


    AssignSignatureCallback(CreateSignatureCallback createCallback, String id, BinderElement element, SignatureElement signatureElement) {
        this.createCallback = createCallback;
        this.id = id;
        this.element = element;
        this.signatureElement = signatureElement;
    }

    @Override
    public void onCompleted(Void response) {
        // Recording the assignee under the server id means CreateSignatureCallback skips
        // reassignment when this id comes back later.
        AppConfig.getInstance().setAssignee(id, createCallback.signatureRequest);
        if (createCallback.svc.view != null) {
            createCallback.svc.view.notifyElementAdded(element);
        }
        Log.i(PageElementPresenter.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", element);
        // Only the first name and path are used, so paths must hold an entry whenever names does,
        // or get(0) fails. The final callback cb is passed on, so it completes when the status
        // write does.
        if (createCallback.names != null && !createCallback.names.isEmpty()) {
            createCallback.svc.repository.setTodoStatus(signatureElement, createCallback.svgTag, createCallback.names.get(0), createCallback.paths.get(0), false, createCallback.cb);
        } else {
            if (createCallback.cb != null) {
                createCallback.cb.onCompleted(null);
            }
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(PageElementPresenter.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
        createCallback.svc.handleError(errCode, errMsg, createCallback.cb);
    }
}
