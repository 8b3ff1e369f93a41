/*
 * Presenter for the change-password screen. It forwards work to the ProfileInteractorImpl
 * singleton and to a login interactor built on first use, then reports results to the attached
 * ChangePasswordView. attachView must run first, since submitPasswordChange calls the view before
 * and after the asynchronous call without checking it. Both profile calls do nothing when the
 * singleton is null.
 */
package com.belrazo.mepsdk.profile.password;

import api.ResponseData;

import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.callback.BinderController;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.AuthService;

public class ChangePasswordPresenterImpl implements ChangePasswordPresenter {
    private static final String TAG = "d";

    private ChangePasswordView view;
    private AuthService loginInteractor;

    @Override
    public void showPasswordError(String flAcnt) {
        // On success the view is told true and on any error false, each time with the same account
        // id; when no view is attached, nothing is reported.
        BinderController profileInteractor = ProfileInteractorImpl.getInstance();
        if (profileInteractor != null) {
            profileInteractor.removeMemberById(flAcnt, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.showChangePassword(true, flAcnt);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "verify password: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.showChangePassword(false, flAcnt);
                    }
                }
            });
        }
    }

    @Override
    public void submitPasswordChange(String oldPassword, String newPassword) {
        // Progress is shown before the request and hidden in both callbacks, so either outcome
        // calls hideProgress before reporting its result.
        view.showProgress();
        BinderController profileInteractor = ProfileInteractorImpl.getInstance();
        if (profileInteractor != null) {
            // Both passwords go to renameBinder unchanged; no checks happen here.
            profileInteractor.renameBinder(oldPassword, newPassword, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    view.hideProgress();
                    view.onSuccess();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "changePassword: errorCode={}, message={}", errorCode, errorMessage);
                    view.hideProgress();
                    view.showErrorCode(errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void loadPasswordRules(Callback<ResponseData> completion) {
        // Created on first use and reused by every later call.
        if (loginInteractor == null)
            loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
        // The completion receives the account info response directly; this presenter does not
        // touch the response or the view.
        loginInteractor.loadAccountInfo(null, completion);
    }

    @Override
    public void setData(Void data) {

    }

    @Override
    public void attachView(ChangePasswordView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
    }

    @Override
    public void cleanup() {

    }
}
