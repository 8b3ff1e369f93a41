/*
 * Passes the result of the assign-permission check back to SelectSignersFragment. On success, the
 * picked contact and its picker result go to handleContact. On error, the fragment's error dialog
 * opens, and error code 3000 selects its network variant.
 */
package app.esign;

import androidx.activity.result.ActivityResult;

import app.callback.Callback;
import com.belrazo.binder.model.entity.UserBase;

class CheckCallback implements Callback<Boolean> {
    final SelectSignersFragment fragment;
    final ActivityResult result;
    final UserBase user;

    CheckCallback(SelectSignersFragment fragment, ActivityResult result, UserBase user) {
        this.fragment = fragment;
        this.result = result;
        this.user = user;
    }

    @Override
    public void onCompleted(Boolean success) {
        fragment.handleContact(result, user);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        fragment.showError(errCode == 3000);
    }
}
