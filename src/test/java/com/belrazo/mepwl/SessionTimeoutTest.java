package com.belrazo.mepwl;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.InitializationProvider;

import com.belrazo.mepsdk.account.AddAccountTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An account left idle past the session interval is logged out and the app says its session expired. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTimeoutTest {
    @Test
    public void idleAccountSessionExpires() {
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppRunner app = new AppRunner();
        Activity home = AddAccountTest.addAccount(app, AddAccountTest.signInAsErin(app), "acme.localhost", "dana@example.com", "Dana1234");
        // the app reads the real clock: erin's account (demo.localhost) was last used 31 minutes ago
        home.getSharedPreferences(home.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putLong("demo.localhost.last_active_ts", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppRunner.run(1500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        app.save(dialog);
        assertEquals("Demo Org session expired",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        Store store = new BinderSdkImpl().store();
        assertEquals("LOGGED_OUT", store.getString(store.findObject("account", "user_id", "user-erin"), Store.SELF, "status"));
        // the engine is shared by the tests of this run
        store.set(store.findObject("account", "user_id", "user-dana"), Store.SELF, "status", "LOGGED_OUT");
    }
}
