package app.core;

import android.app.Activity;
import android.widget.RadioGroup;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** In the seed's org (digest emails on) the user opens "Send email updates" from his profile and turns
 *  the switch on; the engine keeps it and the screen shows it when opened again. His notification choice
 *  ("Mentions") is kept by the engine too and shown when the profile is opened again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailUpdatesTest {
    private static Activity openEmailUpdates(AppRunner app, Activity profile) {
        Contacts.tap(profile.findViewById(R.id.int_profile_send_email_updates));
        return app.follow(1, 3000);
    }

    @Test
    public void emailUpdatesSwitchIsKept() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity profile = Contacts.openProfile(app, home);
        Activity screen = openEmailUpdates(app, profile);
        SwitchMaterial toggle = screen.findViewById(R.id.email_switch);
        assertTrue("starts off", !toggle.isChecked());
        Contacts.tap(toggle);
        Store store = new BinderSdkImpl().store();
        for (int t = 0; !store.getBoolean("user-demo", Store.SELF, "enable_digest_email") && t < 50; t++) AppRunner.run(100);
        app.save(screen);
        assertTrue("engine keeps it", store.getBoolean("user-demo", Store.SELF, "enable_digest_email"));
        screen.finish();
        AppRunner.run(500);
        Activity again = openEmailUpdates(app, profile);
        assertTrue("shown on again", ((SwitchMaterial) again.findViewById(R.id.email_switch)).isChecked());
        again.finish();

        // Notifications: "Mentions" is kept as the user's tag default_notification_settings = 10.
        Contacts.tap(profile.findViewById(R.id.radio_mentions));
        String kept = null;
        for (int t = 0; kept == null && t < 50; t++) {
            AppRunner.run(100);
            for (String id : Lists.ids(store, "user-demo", "tags")) {
                if ("default_notification_settings".equals(store.getString("user-demo", id, "key"))) {
                    kept = store.getString("user-demo", id, "value");
                }
            }
        }
        assertEquals("10", kept);
        profile.finish();
        AppRunner.run(500);
        Activity reopened = Contacts.openProfile(app, home);
        app.save(reopened);
        assertEquals(R.id.radio_mentions, ((RadioGroup) reopened.findViewById(R.id.int_profile_notification_radios)).getCheckedRadioButtonId());
    }
}
