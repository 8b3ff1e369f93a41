package profile.contact;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.callback.ProfileInteractorImpl;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;

/** Job 45: the signed-in user edits their name on the profile screen and the engine keeps it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest {
    @Test
    public void editedNameIsSavedByTheEngine() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity profile = app.launch(ProfileDetailsActivity.class,
                ProfileDetailsActivity.createExternalIntent(home, ProfileInteractorImpl.getInstance().getBinderInfo()));
        assertEquals(profile.getString(R.string.Log_Out), ((TextView) profile.findViewById(R.id.profile_logout)).getText().toString());
        profile.findViewById(R.id.profile_upper_group).performClick();
        AppRunner.run(1000);
        app.save(profile);
        // my profile's details name their rows
        View details = ((AppCompatActivity) profile).getSupportFragmentManager().findFragmentByTag("ProfileFragment").getView();
        assertEquals(profile.getString(R.string.Email), ((TextView) details.findViewById(R.id.ext_profile_email)
                .findViewById(R.id.mxprofile_detail_item_title)).getText().toString());
        profile.findViewById(R.id.ext_profile_edit).performClick();
        AppRunner.run(1000);
        ((EditText) profile.findViewById(R.id.edit_profile_first_name)).setText("Dana");
        ((EditText) profile.findViewById(R.id.edit_profile_last_name)).setText("Lee");
        ((Toolbar) profile.findViewById(R.id.edit_profile_toolbar)).getMenu().performIdentifierAction(R.id.mi_done, 0);
        AppRunner.run(2000);
        app.save(profile);
        Store store = new BinderSdkImpl().store();
        assertEquals("Dana", store.getString("user-demo", Store.SELF, "first_name"));
        assertEquals("Lee", store.getString("user-demo", Store.SELF, "last_name"));
    }
}
