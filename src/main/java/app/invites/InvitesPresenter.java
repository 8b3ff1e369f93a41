/*
 * Presenter for the contact screen, able to open a chosen contact.
 */
package app.invites;

import com.belrazo.binder.ui.base.Presenter;

import app.binder.model.UserRelation;

public interface InvitesPresenter extends Presenter<InvitesView, CountListener> {

    void openContact(UserRelation contact);

}
