package profile.contact;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.provision.InviteTest;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Home -> profile button -> my profile -> Edit: the user types a new name and taps Done; the engine
 *  keeps it and the open profile shows it. The email row's edit icon opens the email editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest {
    @Test
    public void editedNameIsSavedByTheEngine() {
        AppRunner app = new AppRunner();
        Activity profile = Contacts.openProfile(app, app.signInAsDemo());
        Contacts.tap(profile.findViewById(R.id.int_profile_edit));
        AppRunner.run(1000);
        InviteTest.type(profile.findViewById(R.id.edit_profile_first_name), "Dana");
        InviteTest.type(profile.findViewById(R.id.edit_profile_last_name), "Lee");
        AppRunner.run(300);
        app.save(profile);
        Toolbar toolbar = profile.findViewById(R.id.edit_profile_toolbar);
        assertEquals(profile.getString(R.string.Done), String.valueOf(toolbar.getMenu().findItem(R.id.mi_done).getTitle()));
        Contacts.tap(toolbar.findViewById(R.id.mi_done));
        Store store = new BinderSdkImpl().store();
        for (int t = 0; !"Dana".equals(store.getString("user-demo", Store.SELF, "first_name")) && t < 50; t++) AppRunner.run(100);
        assertEquals("Dana", store.getString("user-demo", Store.SELF, "first_name"));
        assertEquals("Lee", store.getString("user-demo", Store.SELF, "last_name"));
        TextView name = profile.findViewById(R.id.int_profile_name);
        for (int t = 0; !"Dana Lee".equals(name.getText().toString()) && t < 30; t++) AppRunner.run(100);
        app.save(profile);
        assertEquals("the open profile shows the new name", "Dana Lee", name.getText().toString());

        View editEmail = profile.findViewById(R.id.iv_email_ed);
        Contacts.tap(editEmail);
        Activity editor = app.follow(1, 3000);
        assertTrue("email editor, got " + editor, editor instanceof EditEmailPhoneActivity);
    }
}
