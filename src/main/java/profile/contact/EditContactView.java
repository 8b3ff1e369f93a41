/*
 * Screen callbacks for contact editing: fetch and update error codes, code entry for an email or
 * phone, and finishing.
 */
package profile.contact;

import com.belrazo.binder.ui.base.BaseView;

public interface EditContactView extends BaseView {
    void showFetchError(int errorCode);

    void showVerificationCode(String emailOrPhone, boolean isPhone);

    void showUpdateError(int errorCode);

    void finishWithResult();
}
