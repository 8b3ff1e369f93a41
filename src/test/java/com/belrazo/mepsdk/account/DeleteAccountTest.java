package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.startup.InitializationProvider;

import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.callback.ProfileInteractorImpl;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 13: delete my account from the profile, confirmed with the code sent by email; the welcome screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteAccountTest {
    @Test
    public void deleteMyAccountWithEmailCode() {
        Store store = new BinderSdkImpl().store();
        String caps = store.getString("org-demo", Store.SELF, "group_caps");
        store.set("org-demo", Store.SELF, "group_caps", "{\"enable_client_delete_account\":true}");
        try {
            Robolectric.setupContentProvider(InitializationProvider.class);
            AppRunner app = new AppRunner();
            AppRunner.signIn(app.openSignIn(), "carl@example.com", "Carl1234");
            Activity home = app.follow(3, 10000);
            Activity profile = app.launch(ProfileDetailsActivity.class,
                    ProfileDetailsActivity.createExternalIntent(home, ProfileInteractorImpl.getInstance().getBinderInfo()));
            profile.findViewById(R.id.profile_upper_group).performClick();
            AppRunner.run(1000);
            profile.findViewById(R.id.int_profile_delete_account).performClick();
            Activity delete = app.follow(1, 3000);
            assertTrue("delete account screen, got " + delete, delete instanceof DeleteAccountActivity);
            delete.findViewById(R.id.btn_delete_account_continue).performClick();
            AppRunner.run(1000);
            delete.findViewById(R.id.tv_verify_verification_code_send).performClick();
            AppRunner.run(1000);
            String code = store.getString("user-carl", Store.SELF, "verification_code");
            assertNotNull("no code sent", code);
            ViewGroup boxes = delete.findViewById(R.id.verify_code_view);
            for (int i = 0; i < boxes.getChildCount(); i++) {
                ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
            }
            AppRunner.run(2500);
            app.save(delete);
            assertTrue("progress shown before deleting", delete.findViewById(R.id.layout_delete_account_progressbar).getVisibility() == android.view.View.GONE);
            for (int id : new int[]{R.id.switch_delete_account_note1, R.id.switch_delete_account_note2, R.id.switch_delete_account_note3}) {
                ((CompoundButton) delete.findViewById(id)).setChecked(true);
            }
            delete.findViewById(R.id.btn_delete_account_delete).performClick();
            Activity welcome = app.follow(2, 5000);
            assertTrue("carl's account is not deleted", store.getBoolean("user-carl", Store.SELF, "is_disabled"));
            assertNull(new BinderSdkImpl().getUserId());
            assertTrue("welcome screen, got " + welcome, welcome instanceof OnBoardingActivity);
        } finally {
            store.set("org-demo", Store.SELF, "group_caps", caps);
            store.set("user-carl", Store.SELF, "is_disabled", false);
        }
    }
}
