/*
 * Contract for a presenter that takes updated name fields (including lName), a job title, a
 * company and an alternate email, and that returns the current account, never null.
 */
package profile.contact;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.base.Presenter;

public interface AccountPresenter extends Presenter<AccountView, Void> {
    void updateAccount(String firstName, String lastName, String lName, String jobTitle, String company, String alterEmail);

    @NonNull CurrentUser getAccount();
}
