package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.provision.InviteTest;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.Accounts;
import app.sdk.BinderSdkImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** From the profile the user opens "Change password", confirms the current password, types a new one
 *  and taps Change; the engine then accepts the new password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangePasswordTest {
    static Activity openChangePassword(AppRunner app) {
        Activity account = Contacts.openAccount(app, app.signInAsDemo());   // home -> profile button -> account page
        // the seed's demo user is available: the account page's header says so
        app.save(account);
        assertEquals(account.getString(R.string.Presence_Available),
                ((TextView) account.findViewById(R.id.dot_presence)).getText().toString());
        Contacts.tap(account.findViewById(R.id.profile_abstract_group));
        Activity profile = app.follow(1, 3000);
        AppRunner.run(1000);
        Contacts.tap(profile.findViewById(R.id.int_profile_change_password));
        return app.follow(1, 3000);
    }

    static void verify(Activity screen, String password) {
        InviteTest.type(screen.findViewById(R.id.verifyPasswordEditText), password);
        Contacts.tap(screen.findViewById(R.id.verifyPasswordButton));
        AppRunner.run(1000);
        // the engine's answer brings the next step (or the error): wait for it on a loaded machine
        TextInputLayout field = screen.findViewById(R.id.verifyPasswordTextLayout);
        for (int t = 0; screen.findViewById(R.id.et_password) == null && (field == null || field.getError() == null) && t < 50; t++) AppRunner.run(100);
    }

    @Test
    public void newPasswordIsKeptByTheEngine() {
        AppRunner app = new AppRunner();
        Activity screen = openChangePassword(app);
        assertTrue("change password screen, got " + screen, screen instanceof ChangePasswordActivity);
        verify(screen, "Demo1234");
        app.save(screen);
        InviteTest.type(screen.findViewById(R.id.et_password), "Fresh5678");
        AppRunner.run(300);
        // the password meets the rule: its line turns green
        TextView rule = screen.findViewById(R.id.password_rule_text);
        assertEquals(screen.getColor(R.color.password_rule_right), rule.getCurrentTextColor());
        app.save(screen);
        Contacts.tap(screen.findViewById(R.id.changePasswordButton));
        for (int t = 0; !screen.isFinishing() && t < 50; t++) AppRunner.run(100);
        app.save(screen);
        assertTrue("screen closed after success", screen.isFinishing());
        assertTrue("engine accepts the new password",
                Accounts.checkPassword(new BinderSdkImpl().store(), "user-demo", "Fresh5678"));
        assertFalse("old password no longer works",
                Accounts.checkPassword(new BinderSdkImpl().store(), "user-demo", "Demo1234"));
    }
}
