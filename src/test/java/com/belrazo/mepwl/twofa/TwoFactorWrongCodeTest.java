package com.belrazo.mepwl.twofa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

/** Error path: a wrong verification code keeps the user on the code screen with the error shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoFactorWrongCodeTest {
    @Test
    public void wrongCodeShowsErrorAndStaysOnCodeScreen() {
        Store store = new BinderSdkImpl().store();
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "secure.localhost", "dora@example.com", "Dora1234");
        Activity twoFa = app.follow(1, 5000);
        android.view.View send = twoFa.findViewById(R.id.btn_send);
        assertTrue("code screen: Send can't be tapped", send.isShown() && send.isEnabled());
        send.performClick();
        AppRunner.run(1000);
        String code = store.getString("user-dora", Store.SELF, "verification_code");
        String wrong = code.startsWith("1") ? "222222" : "111111";
        ViewGroup boxes = twoFa.findViewById(R.id.verify_code_view);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(wrong.substring(i, i + 1));
        }
        assertEquals(twoFa, app.follow(1, 3000));
        TextView error = twoFa.findViewById(R.id.tv_verify_verification_code_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(twoFa.getString(R.string.Incorrect_verification_code_Please_try_again), error.getText().toString());
        assertNull("signed in", new BinderSdkImpl().getUserId());
    }
}
