package contacts;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** Home -> profile button (the account page) -> Contacts: the screen lists the signed-in user's contacts held by the engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {
    @Test
    public void contactsScreenListsTheDemoUsersContacts() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity contacts = Contacts.openContacts(app, home);          // home -> profile button -> Contacts
        RecyclerView list = contacts.findViewById(R.id.contact_recycleview);
        List<String> shown = new ArrayList<>();
        for (Object item : ((PeopleListAdapter) list.getAdapter()).getDisplayItems()) {
            UserBase user = (UserBase) ((ContactItem<?>) item).getEntity();
            shown.add(user.getFirstName() + " " + user.getLastName() + " <" + user.getEmail() + ">");
        }
        // The seeded colleagues of the demo user's org, by name, without the demo user.
        assertEquals(Arrays.asList("Ann Baker <ann@example.com>", "Carl Diaz <carl@example.com>"), shown);
        assertEquals(contacts.getString(R.string.Contacts), String.valueOf(((Toolbar) contacts.findViewById(R.id.toolbar)).getTitle()));
    }
}
