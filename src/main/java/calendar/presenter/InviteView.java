package calendar.presenter;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

/**
 * View driven by MeetInvitePresenter. refreshContacts may receive null after presence-only
 * changes.
 */
public interface InviteView extends BaseView {
    // The presenter calls the first name of each pair; the screens implement the other.
    // A screen overrides one name of a chain, and the defaults pass the call along to it.

    default void setContacts(List<ContactInfo> contacts) {
        onInvitees(contacts);
    }

    default void onInvitees(List<ContactInfo> contacts) {
        onContactsAdded(contacts);
    }

    default void onContactsAdded(List<ContactInfo> contacts) {
    }

    default void refreshContacts(List<ContactInfo> contacts) {
        onContactsUpdated(contacts);
    }

    default void onContactsUpdated(List<ContactInfo> contacts) {
        onContactsChanged(contacts);
    }

    default void onContactsChanged(List<ContactInfo> contacts) {
    }

    /** The invite is being sent (the meet starts). */
    default void showInviteProgress() {
        showStarting();
    }

    default void showStarting() {
        onStarting();
    }

    default void onStarting() {
    }

    /** A call is being placed. */
    default void showCallProgress() {
        showConnecting();
    }

    default void showConnecting() {
        onConnecting();
    }

    default void onConnecting() {
    }

    /** The invites went out: open the meet. */
    default void onInvitesSent() {
        onStartMeeting();
    }

    default void onStartMeeting() {
    }

    /** The call with this contact started: open it. */
    default void onCallStarted(UserBase contact) {
        startCall(contact);
    }

    default void startCall(UserBase contact) {
        onCallUser(contact);
    }

    default void onCallUser(UserBase contact) {
    }

    void onClose();
}
