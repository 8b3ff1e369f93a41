package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.util.Log;

import util.StringUtils;

import app.binder.model.BinderElement;
import app.binder.model.SignatureElement;

import app.callback.Callback;

import java.util.List;

import config.AppConfig;

class CreateSignatureCallback implements Callback<BinderElement> {
    /**
     * Temporary id the view used before the server assigned one.
     */
    final String clientId;
    final Callback<Void> cb;
    final SignatureRequest signatureRequest;
    final List<String> names;
    final String svgTag;
    final List<String> paths;
    final PageElementPresenter svc;

    CreateSignatureCallback(PageElementPresenter svc, String id, SignatureRequest signatureRequest, List<String> names, String svgTag, List<String> paths, Callback<Void> cb) {
        this.svc = svc;
        this.clientId = id;
        this.signatureRequest = signatureRequest;
        this.names = names;
        this.svgTag = svgTag;
        this.paths = paths;
        this.cb = cb;
    }

    @Override
    public void onCompleted(BinderElement binderElement) {
        Log.i(PageElementPresenter.TAG, "createSignatureElement() - onCompleted called with: response = {}", binderElement);
        if (AppConfig.getInstance().getMode() != 4 || (binderElement.getSvgTagType() != 60 && binderElement.getSvgTagType() != 70)) {
            if (svc.view != null) {
                svc.view.remapId(clientId, binderElement.getId());
            }
        }
        final String id = binderElement.getId();
        final SignatureElement signatureElement = binderElement.toSignature();

        // In mode 1, if an assignee is already recorded for this id, control falls through to the
        // last branch and cb completes at once. If the request has no id, only an error is logged
        // and cb is never called.
        if (AppConfig.getInstance().getMode() == 1 && AppConfig.getInstance().getAssignee(id) == null) {
            // assign the new signature element to the assignee
            AppConfig.getInstance().setSignatureModified(true);

            if (signatureRequest != null && !StringUtils.isEmpty(signatureRequest.getId())) {
                svc.repository.assignMember(binderElement, signatureRequest, new AssignSignatureCallback(this, id, binderElement, signatureElement));
            } else {
                Log.e(PageElementPresenter.TAG, "Assignee should not be null");
            }
        } else if (AppConfig.getInstance().getMode() == 4) {
            if (svc.view != null && !svc.view.isNetworkConnected()) {
                svc.handleError(3000, null, cb);
                return;
            }
            final String firstName = names != null && names.size() > 0 ? names.get(0) : null;
            final String firstPath = paths != null && paths.size() > 0 ? paths.get(0) : null;
            final SignatureElement se = binderElement.toSignature();
            // The signed state is looked up by the client id, not by the server id.
            se.setSigned(AppConfig.getInstance().isSigned(clientId));

            svc.repository.assignMember(se, signatureRequest, new SignElementCallback(this, se, firstName, firstPath, binderElement, id));
        } else if (cb != null) {
            cb.onCompleted(null);
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(PageElementPresenter.TAG, "createSignatureElement() - onError called with: errorCode = {}, message = {}", errCode, errMsg);
        svc.handleError(errCode, errMsg, cb);
    }
}
