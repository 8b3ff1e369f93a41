package com.belrazo.mepwl.anonymous;

import android.app.Activity;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Before sign-in: a guest gives a wrong meeting password; the form says so and the guest is not in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnonymousJoinWrongPasswordTest {
    @Test
    public void wrongPasswordIsShown() throws Exception {
        String[] meet = AnonymousJoinTest.startMeet("Board review", true);
        AppRunner app = new AppRunner();
        app.launch(com.belrazo.mepwl.splash.SplashActivity.class, null);
        app.agree();
        Activity form = AnonymousJoinTest.openLink(app, app.follow(3, 5000), meet[1]);
        assertTrue("name form: " + form, form instanceof PreJoinMeetingActivity);
        assertFalse("the name form stays open for the signed-out guest", form.isFinishing());
        AnonymousJoinTest.type(form, R.id.edit_name, "Guest Gus");
        AnonymousJoinTest.type(form, R.id.edit_password, "000000");
        AnonymousJoinTest.tap(form, R.id.btn_join);
        TextInputLayout password = form.findViewById(R.id.input_layout_password);
        for (int i = 0; i < 30 && password.getError() == null; i++) {
            AppRunner.run(200);
        }
        app.save(form);
        assertEquals("Incorrect meeting password", String.valueOf(password.getError()));
        assertEquals("only the host is in", 1, Lists.ids(new BinderSdkImpl().store(), meet[0], MeetHandler.ROSTERS).size());
    }
}
