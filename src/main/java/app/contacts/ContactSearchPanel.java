/*
 * Lets a host drive a contact search screen by setting its search text, the create-project option
 * and the progress indicator, and receive selection events through ContactSelectionListener.
 */
package app.contacts;

import android.view.View;

import com.belrazo.binder.ui.vo.ContactInfo;

public interface ContactSearchPanel {
    void setSearchText(String text);

    void setCreateProjectEnabled(boolean enable);

    void setProgressVisible(boolean visible);

    interface ContactSelectionListener {
        void onContactSelected(ContactInfo contact);

        void collapseActionView();

        void onCreateProjectClick(View view);
    }
}
