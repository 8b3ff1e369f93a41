/*
 * Loads the current account once when created and pushes it to the view on attach. updateAccount
 * sends only the text fields that differ from that account, plus a separate settings update when
 * any picture path is non-empty. A counter of outstanding requests makes the view finish after the
 * completions arrive, while an error hides progress and passes its code to the view.
 */
package profile.contact;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.callback.BinderController;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.util.Log;

public final class EditProfilePresenterImpl implements AccountPresenter {
    private static final String TAG = "j";
    private AccountView view;
    private final BinderController api;
    private final CurrentUser profile;
    /**
     * Number of requests started by the last updateAccount, from 0 to 2.
     */
    private int pendingSaves = 0;

    /**
     * Both requests share this callback. With a name and a photo, the first completion drops the
     * count from 2 to 1 and nothing happens; the second drops it to 0 and the view finishes.
     * Errors do not decrement the count.
     */
    private final Callback<Void> saveCallback = new Callback<Void>() {
        @Override
        public void onCompleted(Void o) {
            if (--pendingSaves <= 0 && view != null) {
                view.hideProgress();
                view.finishWithResult();
            }
        }

        @Override
        public void onError(int i, String s) {
            Log.e(TAG, "save failed, code={}, msg={}", i, s);
            if (view != null) {
                view.hideProgress();
                view.showUpdateError(i);
            }
        }
    };

    public EditProfilePresenterImpl() {
        super();
        api = ProfileInteractorImpl.getInstance();
        profile = api.getBinderInfo();
    }

    @Override
    public void attachView(AccountView view) {
        this.view = view;
        view.showAccount(profile);
    }

    @Override
    public void updateAccount(String first, String last, String title, String largePicPath, String mediumPicPath, String smallPicPath) {
        pendingSaves = 0;
        // A null value means unchanged: first "Ann" against account "Ann" sends null. The
        // comparison uses equals without trimming.
        String f2u = first.equals(profile.getFirstName()) ? null : first;
        boolean change = f2u != null;
        String l2u = last.equals(profile.getLastName()) ? null : last;
        change = change || (l2u != null);
        String t2u = title.equals(profile.getTitle()) ? null : title;
        change = change || (t2u != null);
        boolean img = !TextUtils.isEmpty(largePicPath) || !TextUtils.isEmpty(mediumPicPath) || !TextUtils.isEmpty(smallPicPath);
        if (change) {
            ++pendingSaves;
        }
        if (img) {
            ++pendingSaves;
        }
        // With nothing to save, the view finishes right away without showing progress.
        if (pendingSaves == 0) {
            view.finishWithResult();
        } else {
            view.showProgress();
            if (change) {
                api.updateProfile(f2u, l2u, t2u, null, null, saveCallback);
            }
            if (img) {
                api.updateSettings(largePicPath, mediumPicPath, smallPicPath, saveCallback);
            }
        }
    }

    @Override
    @NonNull
    public CurrentUser getAccount() {
        return profile;
    }
    /**
     * Dropping the view makes later callbacks skip it.
     */
    @Override
    public void detachView() {
        view = null;
    }
    @Override
    public void cleanup() {
        view = null;
    }
}
