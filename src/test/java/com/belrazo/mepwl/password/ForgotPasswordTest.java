package com.belrazo.mepwl.password;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Views;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.sdk.Accounts;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "forgot password" on the sign-in screen: a code goes to the email, then a new password is set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForgotPasswordTest {
    @Test
    public void resetPasswordWithEmailCode() {
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        Activity login = app.openSignIn();
        ((EditText) login.findViewById(R.id.login_site_name)).setText("demo.localhost");
        tap(login.findViewById(R.id.login_continue));
        View forgotLink = login.findViewById(R.id.text_forget_password);
        for (int t = 0; t < 5000 && !forgotLink.isShown(); t += 100) AppRunner.run(100);
        tap(forgotLink);
        Activity forgot = app.follow(1, 3000);
        assertTrue("forgot password screen, got " + forgot, forgot instanceof ForgotPasswordActivity);
        app.save(forgot);
        assertTrue("no error before sending", !forgot.findViewById(R.id.tv_forgot_password_error_msg).isShown());
        ((EditText) forgot.findViewById(R.id.et_forgot_password_email)).setText("ann@example.com");
        tap(forgot.findViewById(R.id.btn_forgot_password_send));
        AppRunner.run(1000);
        String code = store.getString("user-ann", Store.SELF, "verification_code");
        assertNotNull("no code sent", code);
        String sent = ((android.widget.TextView) forgot.findViewById(R.id.tv_verify_verification_code_subtitle)).getText().toString();
        assertTrue("sent state, got " + sent, sent.contains("ann@example.com"));
        ViewGroup boxes = forgot.findViewById(R.id.verify_code_view);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        View save = forgot.findViewById(R.id.btn_set_new_password_change);
        for (int t = 0; t < 5000 && (save == null || !save.isShown()); t += 100) {
            AppRunner.run(100);
            save = forgot.findViewById(R.id.btn_set_new_password_change);
        }
        EditText password = forgot.findViewById(R.id.password_view).findViewById(R.id.et_password);
        // a password the server's rule refuses: the rule under the field says why, nothing is sent
        password.setText("abc");
        tap(save);
        AppRunner.run(500);
        app.save(forgot);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse("a dialog instead of the rule", dialog != null && dialog.isShowing());
        assertTrue("rule shown: " + Views.texts(forgot.findViewById(R.id.password_view)),
                Views.texts(forgot.findViewById(R.id.password_view)).contains(forgot.getString(R.string.Use_x_or_more_characters, 8)));
        assertTrue(Accounts.checkPassword(store, "user-ann", "Ann12345"));
        password.setText("AnnNew123");
        tap(save);
        AppRunner.run(1000);
        assertTrue("new password not taken", Accounts.checkPassword(store, "user-ann", "AnnNew123"));
        assertTrue(forgot.isFinishing());
        // the engine is shared by the tests of this run
        Accounts.setPassword(store, "user-ann", "Ann12345");

        // an email without an account: after its code a guide screen asks the org; the user goes back
        // before the answer comes
        tap(forgotLink);
        Activity again = app.follow(1, 3000);
        ((EditText) again.findViewById(R.id.et_forgot_password_email)).setText("nobody@example.com");
        tap(again.findViewById(R.id.btn_forgot_password_send));
        AppRunner.run(1000);
        String newcomerCode = store.getString("code:nobody@example.com", Store.SELF, "verification_code");
        assertNotNull("no code sent", newcomerCode);
        ViewGroup digits = again.findViewById(R.id.verify_code_view);
        for (int i = 0; i < digits.getChildCount(); i++) {
            ((EditText) digits.getChildAt(i)).setText(newcomerCode.substring(i, i + 1));
        }
        FragmentManager fragments = ((FragmentActivity) again).getSupportFragmentManager();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int t = 0; t < 5000 && fragments.findFragmentByTag("GuideToSignUpFragment") == null
                && fragments.findFragmentByTag("GuideToContactUsFragment") == null; t++) {
            if (main.isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                try { Thread.sleep(1); } catch (InterruptedException ignored) { }
            } else {
                main.runOneTask();
            }
        }
        assertTrue("guide screen", fragments.findFragmentByTag("GuideToSignUpFragment") != null
                || fragments.findFragmentByTag("GuideToContactUsFragment") != null);
        again.onBackPressed();
        AppRunner.run(500);
        assertTrue("back at the first step", again.findViewById(R.id.et_forgot_password_email).isShown());
    }

    private static void tap(View v) {
        assertTrue("not on screen or not enabled: " + v, v.isShown() && v.isEnabled());
        v.performClick();
    }
}
