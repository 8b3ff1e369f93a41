/*
 * Lets a caller read a contact list's entries and search text, toggle searching, and observe
 * visibility changes.
 */
package app.contacts;

import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface ContactsView {
    void setSearching(boolean searching);

    List<ContactInfo> getContacts();

    String getSearchText();

    void setSelectionListener(ContactsView.VisibilityListener listener);

    interface VisibilityListener {
        void onVisibilityChanged(boolean isVisible);
    }
}
