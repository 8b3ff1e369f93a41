package com.belrazo.mepwl.twofa;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.InitializationProvider;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** After a code, "Trust This Device"; signed out and in again on this device, no code is asked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrustDeviceTest {
    @Test
    public void trustedDeviceSignsInWithoutCode() {
        // what the library's startup provider does on a device: the app learns when it is in the foreground
        Robolectric.setupContentProvider(InitializationProvider.class);
        // the device's own id, as every device has one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "secure.localhost", "dora@example.com", "Dora1234");
        Activity twoFa = app.follow(1, 5000);
        assertTrue("code screen, got " + twoFa, twoFa instanceof TwoFAActivity);
        Contacts.tap(twoFa.findViewById(R.id.btn_send));
        AppRunner.run(1000);
        String code = store.getString("user-dora", Store.SELF, "verification_code");
        ViewGroup boxes = twoFa.findViewById(R.id.verify_code_view);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        AppRunner.run(1000);
        // "Trust this device?" -> Trust This Device
        Contacts.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Activity home = app.follow(3, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);

        Activity account = Contacts.openAccount(app, home);
        Contacts.tap(account.findViewById(R.id.profile_logout));
        AppRunner.run(300);
        Contacts.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Activity welcome = app.follow(2, 5000);
        Contacts.tap(welcome.findViewById(R.id.btn_login));
        AppRunner.signIn(app.follow(1, 3000), "secure.localhost", "dora@example.com", "Dora1234");
        Activity next = app.follow(3, 10000);
        assertTrue("home again without a code, got " + next, next instanceof DashboardActivity);
        assertEquals("user-dora", new BinderSdkImpl().getUserId());
    }
}
