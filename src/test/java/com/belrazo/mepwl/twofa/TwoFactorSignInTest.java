package com.belrazo.mepwl.twofa;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A user whose sign-in asks for a verification code gets it by email, types it and lands at home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoFactorSignInTest {
    @Test
    public void signInWithEmailCodeOpensHome() {
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "secure.localhost", "dora@example.com", "Dora1234");
        Activity twoFa = app.follow(1, 5000);
        assertTrue("code screen, got " + twoFa, twoFa instanceof TwoFAActivity);
        // email is the default delivery
        android.view.View send = twoFa.findViewById(R.id.btn_send);
        assertTrue("code screen: Send can't be tapped", send.isShown() && send.isEnabled());
        send.performClick();
        AppRunner.run(1000);
        String code = store.getString("user-dora", Store.SELF, "verification_code");
        assertNotNull("no code sent", code);
        ViewGroup boxes = twoFa.findViewById(R.id.verify_code_view);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        AppRunner.run(1000);
        // "Trust this device?" -> no
        com.belrazo.mepwl.Contacts.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        Activity home = app.follow(3, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        assertEquals("user-dora", new BinderSdkImpl().getUserId());
    }
}
