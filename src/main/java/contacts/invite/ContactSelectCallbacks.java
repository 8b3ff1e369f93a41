/*
 * Contract between a contact picker and its host: the host adds typed emails or phone numbers,
 * reads or removes picked contacts, toggles selection, and hears back through Listener.
 */
package contacts.invite;

import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface ContactSelectCallbacks {

    void addEmailContact(String email);

    void addPhoneContact(String phoneNum);

    List<ContactInfo> getSelectedContacts();

    void removeContact(ContactInfo res);

    void setListener(Listener listener);

    void setSelectionEnabled(boolean enable);

    interface Listener {
        void onContactAdded(ContactInfo res);

        void onSelectAllChanged(boolean selectAll);
    }
}
