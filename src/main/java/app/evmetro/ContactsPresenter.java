/*
 * Presenter contract whose view type is ChatDetailsView. It exposes the member list, updates,
 * refresh, name filtering and adding a member.
 */
package app.evmetro;

import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.mepsdk.profile.presence.PresenceMessage;

import java.util.List;

public interface ContactsPresenter extends Presenter<ChatDetailsView, Void> {

    List<PresenceMessage> getMembers();

    void updateMember(long userId, long relationshipId, PresenceMessage presence, String cursor);

    void refresh();

    void filterByName(String query);

    void addMember(PresenceMessage presence);
}
