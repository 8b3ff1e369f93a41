package app.core;

import android.app.Activity;
import android.view.View;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 48: in an org that sends digest emails, the user opens "Send email updates" from the profile and
 *  turns the switch on; the engine keeps the setting and the screen shows it when opened again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailUpdatesTest {
    private static Activity openEmailUpdates(AppRunner app, Activity home) {
        home.findViewById(R.id.btn_profile).performClick();
        Activity profile = app.follow(1, 3000);
        AppRunner.run(1000);
        View row = profile.findViewById(R.id.int_profile_send_email_updates);
        assertEquals("profile offers email updates", View.VISIBLE, row.getVisibility());
        row.performClick();
        return app.follow(1, 3000);
    }

    @Test
    public void emailUpdatesSwitchIsKept() {
        // The org's admin has digest emails on (an org setting of the engine).
        new BinderSdkImpl().store().set("org-demo", Store.SELF, "group_settings", "{\"enable_digest_email\":true}");
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity screen = openEmailUpdates(app, home);
        SwitchMaterial toggle = screen.findViewById(R.id.email_switch);
        assertTrue("starts off", !toggle.isChecked());
        toggle.performClick();
        Store store = new BinderSdkImpl().store();
        for (int t = 0; !store.getBoolean("user-demo", Store.SELF, "enable_digest_email") && t < 50; t++) AppRunner.run(100);
        AppRunner.run(500);
        app.save(screen);
        assertTrue("engine keeps it", new BinderSdkImpl().store().getBoolean("user-demo", Store.SELF, "enable_digest_email"));
        screen.finish();
        AppRunner.run(500);
        Activity again = openEmailUpdates(app, home);
        assertTrue("shown on again", ((SwitchMaterial) again.findViewById(R.id.email_switch)).isChecked());
    }
}
