package com.belrazo.mepsdk.profile.password;

import android.app.Activity;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.Accounts;
import app.sdk.BinderSdkImpl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rule: a wrong current password is refused; the screen says so and stays on the first step. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangePasswordErrorTest {
    @Test
    public void wrongCurrentPasswordIsRefused() {
        AppRunner app = new AppRunner();
        Activity screen = ChangePasswordTest.openChangePassword(app);
        ChangePasswordTest.verify(screen, "Wrong999");
        app.save(screen);
        TextInputLayout layout = screen.findViewById(R.id.verifyPasswordTextLayout);
        assertTrue("error shown: " + layout.getError(),
                String.valueOf(layout.getError()).contains(screen.getString(R.string.Password_is_incorrect)));
        assertNull("no new-password step", screen.findViewById(R.id.changePasswordButton));
        assertTrue(Accounts.checkPassword(new BinderSdkImpl().store(), "user-demo", "Demo1234"));
    }
}
