/*
 * Screen holding a single fragment for setting a new password. launch starts it with a domain and
 * token, and onCreate chooses the token-based fragment when a token is present; otherwise it
 * builds the fragment from account, code and phone-flag extras. Success on either path queues the
 * updated snackbar and finishes; failure leaves the screen open.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.R;

import app.util.ActivityTask;
import app.util.SnackbarUtil;
import app.util.TaskQueue;

public class SetNewPasswordActivity extends BaseActivity2 {

    /**
     * launch writes only the token and the "domain" key, so the account, code and phone extras are
     * read with their null or false defaults when absent.
     */
    private static String accountExtra = "account";
    private static String phoneNumberExtra = "is_phone_number";
    private static String verificationCodeExtra = "verification_code";
    private static String tokenExtra = "token";

    public static void launch(@NonNull Context context, @NonNull String domain, @NonNull String token) {
        Intent intent = new Intent(context, SetNewPasswordActivity.class);
        Bundle data = new Bundle();
        data.putString("domain", domain);
        data.putString(tokenExtra, token);

        intent.putExtras(data);
        context.startActivity(intent);
    }

    /**
     * Used for the token-based path; a failed result does nothing and keeps the activity open.
     */
    private void onPasswordUpdated(boolean success) {
        if (success) {
            TaskQueue.getInstance().enqueue(new PasswordUpdatedCallback(this));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_new_password);

        FragmentManager fm = getSupportFragmentManager();
        String tag = "SetNPFragment";
        // After recreation the framework restores the existing fragment, so adding another would
        // duplicate it.
        if (fm.findFragmentByTag(tag) != null) {
            return;
        }

        Intent intent = getIntent();
        String account = intent.getStringExtra(accountExtra);
        String verificationCode = intent.getStringExtra(verificationCodeExtra);
        boolean isPhoneNumber = intent.getBooleanExtra(phoneNumberExtra, false);

        String token = intent.getStringExtra(tokenExtra);
        String domain = intent.getStringExtra("domain");

        SetNewPasswordFragment setNewPasswordFragment;
        // TextUtils.isEmpty treats null and empty alike; for example, a non-empty token passed
        // through launch selects the token-based fragment, while a missing token falls through to
        // the account and code path.
        if(!TextUtils.isEmpty(token)) {
            setNewPasswordFragment = SetNewPasswordFragment.newInstanceWithToken(domain, token,
                    this::onPasswordUpdated);
        }  else {
            setNewPasswordFragment = SetNewPasswordFragment.newInstance(null, account, verificationCode, isPhoneNumber,
                    false, new SetNewPasswordFragment.ResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        TaskQueue.getInstance().enqueue(new ActivityTask() {
                            @Override
                            public void run(Activity activity) {

                                View coordinatorLayout = activity.findViewById(android.R.id.content);
                                if (coordinatorLayout == null) return;
                                SnackbarUtil.showResourceSnackbar(coordinatorLayout, R.string.Your_password_was_successfully_updated, 0);
                            }
                        });
                        finish();
                    }
                }
            });
        }
        // Not added to the back stack, so back leaves the activity instead of emptying the
        // container.
        fm.beginTransaction().add(R.id.fragment_container, setNewPasswordFragment, tag).commit();

    }
}
