/*
 * Presenter contract for ContactSelectView that keeps a list of selected PresenceMessage members,
 * with calls to add and remove members.
 */
package app.evmetro;

import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.mepsdk.profile.presence.PresenceMessage;

import java.util.List;

public interface ContactSelectPresenter extends Presenter<ContactSelectView, Void> {

    List<PresenceMessage> getSelected();

    void selectMember(PresenceMessage userObject);

    void deselectMember(PresenceMessage message);

}
