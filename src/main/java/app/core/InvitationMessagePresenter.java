/*
 * Presenter contract for an invitation message; saveMessage stores the given text.
 */
package app.core;

import com.belrazo.binder.ui.base.Presenter;

interface InvitationMessagePresenter extends Presenter<InvitationMessageView, Void> {

    void saveMessage(String msg);

}
