package com.belrazo.mepwl;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.ContactsActivity;

import java.util.List;

import contacts.ContactItem;
import contacts.PeopleListAdapter;

import static org.junit.Assert.assertTrue;

/** The step that the people jobs share: the contacts screen, then a contact's page. */
public final class Contacts {
    private Contacts() {
    }

    /** Opens the contacts screen and taps the contact with this first name; returns the contact's page. */
    public static Activity openPage(AppRunner app, Activity home, String firstName) {
        Activity contacts = app.launch(ContactsActivity.class, ContactsActivity.createIntent(home));
        RecyclerView list = contacts.findViewById(R.id.contact_recycleview);
        for (int t = 0; (list.getAdapter() == null || ((PeopleListAdapter) list.getAdapter()).getDisplayItems().size() < 2) && t < 80; t++) AppRunner.run(100);
        List<?> items = ((PeopleListAdapter) list.getAdapter()).getDisplayItems();
        int row = -1;
        for (int i = 0; i < items.size(); i++) {
            if (firstName.equals(((UserBase) ((ContactItem<?>) items.get(i)).getEntity()).getFirstName())) row = i;
        }
        assertTrue(firstName + " listed", row >= 0);
        list.scrollToPosition(row);
        AppRunner.run(300);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return app.follow(1, 3000);
    }
}
