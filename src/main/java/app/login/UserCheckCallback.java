/*
 * Picks the next sign-up step once org settings arrive: it submits directly when terms are hidden
 * and shows the terms dialog otherwise. On error it reads the flag from the session's cached org
 * settings, so a failed fetch still moves the flow on.
 */
package app.login;

import app.binder.model.Group2;

import app.callback.Callback;

import app.board.SessionManager;

class UserCheckCallback implements Callback<Group2> {
    final SignUpFragment fragment;

    @Override
    public void onCompleted(Group2 group) {
        if (group.isHideTermsPolicy()) {
            fragment.submitSignUp();
        } else {
            fragment.showTermsDialog();
        }
    }

    @Override
    public void onError(int error, String errorMsg) {
        if (SessionManager.getInstance().getSessionInfo().getOrgSettings().isHideTermsPolicy()) {
            fragment.submitSignUp();
        } else {
            fragment.showTermsDialog();
        }
    }

    UserCheckCallback(SignUpFragment fragment) {
        this.fragment = fragment;
    }
}
