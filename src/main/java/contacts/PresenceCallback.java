/*
 * Builds the EXTERNAL contact list from presence data for ContactListController.showLoading. Each
 * presence userId is resolved through the controller's contactManager as a relation contact and
 * then as a collaborator; unknown users are skipped, and the signed-in user is optionally added.
 * The list is then passed to filterContacts, and PresenceUsersCallback sorts and displays the
 * result. The loaded flag (showLoading's addInactive) decides whether tag items are appended.
 * Errors are ignored.
 */
package contacts;

import com.belrazo.binder.model.entity.UserBase;

import app.callback.Callback;
import app.callback.PresenceInteractor.PresenceData;
import app.callback.ProfileInteractorImpl;

import java.util.ArrayList;
import java.util.List;

class PresenceCallback implements Callback<List<PresenceData>> {
    final ContactListController outer;
    final boolean filterInactive;
    final boolean loaded;

    @Override
    public void onCompleted(List<PresenceData> list) {
        // A later fetchContacts or search may have changed the scope before presence arrived, in
        // which case the result is dropped.
        if (outer.contactType != MemberScope.EXTERNAL) {
            return;
        }
        List<UserBase> contacts = new ArrayList<>();
        for (PresenceData presenceData : list) {
            UserBase contact = outer.contactManager
                    .findContact(presenceData.userId);
            if (contact == null) {
                contact = outer.contactManager
                        .findMember(presenceData.userId);
            }
            if (contact == null) {
                continue;
            }
            contact.setPresenceStatus(presenceData.status);
            contacts.add(contact);
        }
        final UserBase binderInfo = ProfileInteractorImpl.getInstance()
                .getBinderInfo();
        if (outer.includeMyself && binderInfo.isInternalUser()) {
            contacts.add(binderInfo);
        }
        // filterInactive carries showLoading's needMap, so users reported inactive are removed
        // only when it is set.
        outer.filterContacts(contacts, filterInactive, new PresenceUsersCallback(this));
    }

    PresenceCallback(ContactListController outer, boolean filterInactive, boolean addInactive) {
        this.outer = outer;
        this.filterInactive = filterInactive;
        this.loaded = addInactive;
    }

    @Override
    public void onError(int errorCode, String message) {
    }
}
