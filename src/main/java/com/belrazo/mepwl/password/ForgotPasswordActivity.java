package com.belrazo.mepwl.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import account.recovery.ForgotPasswordFragment;
import account.recovery.GuideNavigator;
import account.recovery.GuideToContactUsFragment;
import account.recovery.GuideToSignUpFragment;

import app.binder.model.Group2;
import app.binder.model.GroupMember;
import app.board.SessionManager;
import app.login.SignUpFragment;
import app.util.TaskQueue;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.profile.password.SetNewPasswordFragment;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;
import com.belrazo.mepwl.R;

/**
 * Hosts the password-recovery flow as a stack of fragments in one container. Each step is added
 * under one tag used as both fragment tag and back-stack name, so popBackStackTo can return to it
 * by that name.
 */
public class ForgotPasswordActivity extends BaseActivity2 implements GuideNavigator {
    /**
     * onCreate reads the domain back from the same "key_domain" extra.
     */
    public static Intent createIntent(Context context, String str) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        intent.putExtra("key_domain", str);
        return intent;
    }

    /**
     * z2 true means the reset finished: a success snackbar is queued and the activity closes.
     * Otherwise the verify-code step is shown again, with its last flag forced true.
     */
    private void handleResetResult(String str, String str2, boolean z, boolean z2) {
        if (z2) {
            TaskQueue.getInstance().enqueue(new PasswordUpdatedNotifier(this));
            finish();
            return;
        }
        onVerificationSent(str, str2, z, true);
    }

    /**
     * Picks the step after a code is verified. An existing non-pending member goes to
     * set-new-password. A pending member gets the sign-up guide for that user. With no member, the
     * account sign-up guide is shown if sign-up is enabled, else contact us. The sign-up setting
     * comes from the verified group, or from the session's group when none was returned.
     */
    private void showNextStep(String str, String str2, boolean z, Group2 group2, String str3, GroupMember groupMember) {
        boolean z2;
        boolean z3 = false;
        if (group2 != null) {
            z2 = group2.isSignUpEnabled();
        } else {
            z2 = SessionManager.getInstance().getSessionInfo().getGroup().isSignUpEnabled();
        }
        if (groupMember != null && !groupMember.isPending()) {
            z3 = true;
        }
        if (z3) {
            showSetNewPasswordScreen(str, str2, str3, z);
        } else if (groupMember != null) {
            showSignUpGuideWithUser(str, groupMember, z, str3);
        } else if (z2) {
            showSignUpGuide(str, str2, z, str3);
        } else {
            showContactUsGuide(str);
        }
    }

    /**
     * Flag 0 pops every entry above the named one but keeps that entry, so it becomes the visible
     * step again. If no entry has that name, nothing is popped.
     */
    private void popBackStackTo(String str) {
        getSupportFragmentManager().popBackStackImmediate(str, 0);
    }

    @Override
    public void onSignUp(String str, @NonNull GroupMember groupMember, boolean z, String str2) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        String str3 = SignUpFragment.TAG;
        Fragment findFragmentByTag = supportFragmentManager.findFragmentByTag(str3);
        if (findFragmentByTag == null) {
            findFragmentByTag = SignUpFragment.newInstance(SignUpFragment.createVerifyArgs(str, groupMember, z, str2));
        }
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, findFragmentByTag, str3).addToBackStack(str3).commit();
    }

    @Override
    public void onVerificationSent(String str, String str2, boolean z, boolean z2) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        String str3 = VerifyCodeFragment.TAG;
        if (supportFragmentManager.findFragmentByTag(str3) == null) {
            // The listener captures this call's contact values so showNextStep gets them together
            // with the verified group, string and member.
            VerifyCodeFragment.OnVerifySuccessListener f = (group2, str4, groupMember) -> showNextStep(str, str2, z, group2, str4, groupMember);
            // z picks phone or email verification.
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, z ? VerifyCodeFragment.newPhoneInstance(str, str2, null, 100, z2, f) : VerifyCodeFragment.newEmailInstance(str, str2, null, 100, z2, f), str3).addToBackStack(str3).commit();
            return;
        }
        // An existing verify screen is brought back by popping to it rather than stacking a second
        // copy.
        popBackStackTo(str3);
    }

    @Override
    public void onSignUpByAccount(String str, String str2, boolean z, String str3, String str4) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        String str5 = SignUpFragment.TAG;
        Fragment findFragmentByTag = supportFragmentManager.findFragmentByTag(str5);
        if (findFragmentByTag == null) {
            findFragmentByTag = SignUpFragment.newInstance(SignUpFragment.createAccountArgs(str, str2, z, false, str3, str4));
        }
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, findFragmentByTag, str5).addToBackStack(str5).commit();
    }

    public void showContactUsGuide(String str) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment findFragmentByTag = supportFragmentManager.findFragmentByTag("GuideToContactUsFragment");
        if (findFragmentByTag == null) {
            findFragmentByTag = GuideToContactUsFragment.newInstance(str);
        }
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, findFragmentByTag, "GuideToContactUsFragment").addToBackStack("GuideToContactUsFragment").commit();
    }

    public void showSignUpGuideWithUser(String str, GroupMember groupMember, boolean z, String str2) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment findFragmentByTag = supportFragmentManager.findFragmentByTag("GuideToSignUpFragment");
        if (findFragmentByTag == null) {
            findFragmentByTag = GuideToSignUpFragment.newInstance(str, groupMember, z, str2);
        }
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, findFragmentByTag, "GuideToSignUpFragment").addToBackStack("GuideToSignUpFragment").commit();
    }

    /**
     * Back from set-new-password closes the whole flow. A back-press interceptor gets first
     * chance, and if it declines, only a SignUpFragment falls through to the default pop. Guide
     * screens jump back to the first step.
     */
    @Override
    public void onBackPressed() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment findFragmentById = supportFragmentManager.findFragmentById(R.id.fragment_container);
        boolean z = true;
        if (findFragmentById instanceof SetNewPasswordFragment) {
            finish();
        } else if (findFragmentById instanceof BaseActivity2.BackPressInterceptor) {
            if (!((BaseActivity2.BackPressInterceptor) findFragmentById).handleBackPress() && (findFragmentById instanceof SignUpFragment)) {
                super.onBackPressed();
            }
        } else if ((findFragmentById instanceof GuideToSignUpFragment) || (findFragmentById instanceof GuideToContactUsFragment)) {
            popBackStackTo("SendResetLinkFragment");
        } else {
            // With one entry left, which is the first step, popping would leave the container
            // empty, so the activity finishes instead.
            if (supportFragmentManager.getBackStackEntryCount() <= 1) {
                z = false;
            }
            if (z) {
                super.onBackPressed();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.wl_activity_forgot_password);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // The first step is added only when the container is empty, so recreation does not stack a
        // duplicate on top of the restored fragment.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // The guide screens' back handling pops to "SendResetLinkFragment". A null intent
            // gives an empty domain.
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, ForgotPasswordFragment.newInstance(getIntent() != null ? getIntent().getStringExtra("key_domain") : ""), "SendResetLinkFragment").addToBackStack("SendResetLinkFragment").commit();
        }
    }

    public void showSignUpGuide(String str, String str2, boolean z, String str3) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment findFragmentByTag = supportFragmentManager.findFragmentByTag("GuideToSignUpFragment");
        if (findFragmentByTag == null) {
            findFragmentByTag = GuideToSignUpFragment.newInstanceForAccount(str, str2, z, str3);
        }
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, findFragmentByTag, "GuideToSignUpFragment").addToBackStack("GuideToSignUpFragment").commit();
    }

    public void showSetNewPasswordScreen(String str, String str2, String str3, boolean z) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        String str4 = "SetNPFragment";
        if (supportFragmentManager.findFragmentByTag(str4) == null) {
            // The result callback carries this step's contact values into handleResetResult.
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, SetNewPasswordFragment.newInstance(str, str2, str3, z, false, z2 -> handleResetResult(str, str2, z, z2)), str4).addToBackStack(str4).commit();
        } else {
            popBackStackTo(str4);
        }
    }
}
