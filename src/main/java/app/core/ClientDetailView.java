/*
 * View contract that the client detail presenter drives: it receives the current user and,
 * separately, that user's presence paired with the user.
 */
package app.core;

import androidx.annotation.NonNull;

import app.callback.PresenceInteractor;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.base.BaseView;

public interface ClientDetailView extends BaseView {

    void showUser(@NonNull CurrentUser user);

    void showPresence(@NonNull PresenceInteractor.PresenceData data, @NonNull CurrentUser user);

}
