/*
 * Account screen callbacks: show a CurrentUser, report an update error code, or finish with a
 * result.
 */
package profile.contact;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.base.BaseView;

public interface AccountView extends BaseView {
    void showUpdateError(int errorCode);
    void finishWithResult();
    void showAccount(CurrentUser account);
}
