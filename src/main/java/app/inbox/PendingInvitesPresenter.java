/*
 * Presenter contract for resending invites, with a hook that can take over a resend request.
 */
package app.inbox;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

public interface PendingInvitesPresenter extends Presenter<PendingInvitesView, InviteCountListener> {
    void resendInvite(UserBinder binder);

    boolean interceptResend(UserBinder binder);

}
