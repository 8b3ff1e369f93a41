/*
 * Final step of the presence-based list: it sorts the filtered users by display name and passes
 * them to displayItems together with the loaded flag that PresenceCallback carried over from
 * showLoading.
 */
package contacts;

import com.belrazo.binder.model.entity.UserBase;

import app.callback.Callback;

import java.util.List;

class PresenceUsersCallback implements Callback<List<UserBase>> {
    PresenceCallback presenceCallback;

    PresenceUsersCallback(PresenceCallback presenceCallback) {
        this.presenceCallback = presenceCallback;
    }

    @Override
    public void onCompleted(List<UserBase> contacts) {
        contacts = ContactListController.sortByDisplayName(contacts);
        presenceCallback.outer.displayItems(contacts, presenceCallback.loaded);
    }

    @Override
    public void onError(int errorCode, String message) {
    }
}
