package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.startup.InitializationProvider;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A client deletes her account (the seed's org lets clients do so): Account tab -> her account -> her
 * profile -> Delete account, confirmed with the code sent by email; the welcome screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteAccountTest {
    @Test
    public void deleteMyAccountWithEmailCode() {
        Robolectric.setupContentProvider(InitializationProvider.class);
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        AppRunner.run(1000);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        Contacts.tap(tabs.getTabAt(tabs.getTabCount() - 1).view);   // Account
        AppRunner.run(500);
        Contacts.tap(home.findViewById(R.id.profile_abstract_group));
        Activity account = app.follow(1, 3000);
        AppRunner.run(1000);
        Contacts.tap(account.findViewById(R.id.profile_upper_group));
        AppRunner.run(1000);
        Contacts.tap(account.findViewById(R.id.int_profile_delete_account));
        Activity delete = app.follow(1, 3000);
        assertTrue("delete account screen, got " + delete, delete instanceof DeleteAccountActivity);
        Contacts.tap(delete.findViewById(R.id.btn_delete_account_continue));
        AppRunner.run(1000);
        Contacts.tap(delete.findViewById(R.id.tv_verify_verification_code_send));
        AppRunner.run(1000);
        String code = store.getString("user-cleo", Store.SELF, "verification_code");
        assertNotNull("no code sent", code);
        ViewGroup boxes = delete.findViewById(R.id.verify_code_view);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        // the code checked: the page with the notes to agree to
        for (int t = 0; t < 50 && !shown(delete.findViewById(R.id.switch_delete_account_note1)); t++) AppRunner.run(100);
        app.save(delete);
        assertTrue("progress shown before deleting", delete.findViewById(R.id.layout_delete_account_progressbar).getVisibility() == View.GONE);
        for (int id : new int[]{R.id.switch_delete_account_note1, R.id.switch_delete_account_note2, R.id.switch_delete_account_note3}) {
            Contacts.tap(delete.findViewById(id));
        }
        Contacts.tap(delete.findViewById(R.id.btn_delete_account_delete));
        Activity welcome = app.follow(2, 5000);
        assertTrue("cleo's account is not deleted", store.getBoolean("user-cleo", Store.SELF, "is_disabled"));
        assertNull(new BinderSdkImpl().getUserId());
        assertTrue("welcome screen, got " + welcome, welcome instanceof OnBoardingActivity);
    }

    private static boolean shown(View v) {
        return v != null && v.isShown();
    }
}
