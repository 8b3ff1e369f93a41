/*
 * Connects the signature screen to a BinderController taken from ProfileInteractorImpl. setData
 * stores the controller and the initials flag, and attachView then decides what the view should
 * show. In initials mode it shows the stored initials path when the controller is public or the
 * app is anonymous. In signature mode, for an owner or anonymous user, it shows the stored
 * signature path, or the binder name when none is stored. Every other case gets null. The delete
 * calls wrap a controller fetch with progress and error display and then forward the outcome to
 * the caller's callback. The update calls send the image path to the controller and on success
 * start a refresh; both results are only logged.
 */
package app.signature.ui;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.util.Log;

import app.callback.BinderController;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import config.AppConfig;

public class SignaturePresenter extends BasePresenter<SignatureView, Boolean> implements SignatureContract {
    private static final String TAG = "b";

    /**
     * Set by setData; true selects initials handling in attachView.
     */
    private boolean initials;
    /**
     * Null until setData runs; attachView and every other call dereference it, so setData must
     * come first.
     */
    BinderController model;

    @Override
    public void setData(Boolean data) {
        this.model = getModel();
        this.initials = data;
    }

    /**
     * The parent attach runs first so that view is set before any showSignature call.
     */
    @Override
    public void attachView(SignatureView signatureView) {
        super.attachView(signatureView);
        if (initials) {
            if (model.isPublic() || AppConfig.getInstance().isAnonymous()) {
                if (view != null) {
                    view.showSignature(AppConfig.getInstance().getInitialsPath());
                }
            } else {
                if (view != null) {
                    view.showSignature(null);
                }
            }
        } else {
            // An owner or an anonymous user gets an existing image or a name. Anyone else gets
            // null, which the fragment treats as having no signature.
            if (model.isOwner() || AppConfig.getInstance().isAnonymous()) {
                if (TextUtils.isEmpty(AppConfig.getInstance().getSignaturePath())) {
                    if (view != null) {
                        view.showSignature(model.getBinderName());
                    }
                } else {
                    if (view != null) {
                        view.showSignature(AppConfig.getInstance().getSignaturePath());
                    }
                }
            } else {
                if (view != null) {
                    view.showSignature(null);
                }
            }
        }
    }

    /**
     * Progress stays up until fetchInfo answers and is hidden on both outcomes before the caller's
     * callback runs. On error the message is shown here as well as forwarded.
     */
    @Override
    public void deleteSignature(final Callback<Void> callback) {
        Log.i(TAG, "deleteSignature() called with: callback = {}", callback);
        showProgress();
        model.fetchInfo(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "deleteSignature - onCompleted() called with: response = {}", aVoid);
                hideProgress();
                callback.onCompleted(aVoid);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteSignature - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                hideProgress();
                showError(errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Same flow as deleteSignature, but through fetchAll.
     */
    @Override
    public void deleteInitials(final Callback<Void> callback) {
        Log.i(TAG, "deleteInitials() called with: callback = {}", callback);
        showProgress();
        model.fetchAll(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "deleteInitials - onCompleted() called with: response = {}", aVoid);
                hideProgress();
                callback.onCompleted(aVoid);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteInitials - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                hideProgress();
                showError(errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Supplies the shared ProfileInteractorImpl instance as the controller.
     */
    BinderController getModel() {
        return ProfileInteractorImpl.getInstance();
    }

    @Override
    public void updateUserInitials(String imagePath) {
        // An empty string goes as the second argument. Failures are only logged and never reach
        // the view, so the caller has already finished by then.
        model.addMember(imagePath, "", new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "updateUserInitials - onCompleted() called with: response = {}", aVoid);
                refreshInitials();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateUserInitials - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void updateUserSignature(String imagePath, int signatureType) {

        // The fragment passes type 10 for a font rendering and 20 for a freehand drawing; a
        // success starts refreshSignature.
        model.setMemberRole(imagePath, signatureType, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "updateUserSignature - onCompleted() called with: response = {}", aVoid);
                refreshSignature();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateUserSignature - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Calls the ProfileInteractorImpl singleton directly, not the model field. The listener only
     * logs, so the view is not updated.
     */
    public void refreshInitials() {
        ProfileInteractorImpl.getInstance().setAccessLevel(new EntityBase.PropertyListener() {
            @Override
            public void onError(String uuid, int errorCode, String errorMsg) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", uuid, errorCode, errorMsg);
            }

            @Override
            public void onProgress(String uuid, long timestamp, long resid) {

            }

            @Override
            public void onComplete(String requestId, String momId) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, momId);
            }
        });
    }

    /**
     * Runs after a successful signature update; like refreshInitials, it only logs the outcome.
     */
    public void refreshSignature() {
        ProfileInteractorImpl.getInstance().downloadSignature(new EntityBase.PropertyListener() {

            @Override
            public void onError(String requestId, int errorCode, String errorMsg) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMsg);
            }

            @Override
            public void onProgress(String requestId, long timestamp, long resid) {

            }

            @Override
            public void onComplete(String requestId, String momId) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, momId);
            }
        });
    }
}
