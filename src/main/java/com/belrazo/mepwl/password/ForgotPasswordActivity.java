/*
 * Runs password recovery as a stack of fragments in one container. onCreate puts the reset-request
 * screen at the bottom of the stack, and the GuideNavigator callbacks push the verify-code and
 * sign-up steps on top. When the code is verified, showNextStep chooses the next screen: set a new
 * password, a sign-up guide, or a contact-us guide. Every step is added with its tag as the
 * back-stack name, so popBackStackTo can return to it. onBackPressed chooses the back target from
 * whichever fragment is on top.
 */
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

public class ForgotPasswordActivity extends BaseActivity2 implements GuideNavigator {
    /**
     * The domain is stored under "key_domain", which onCreate reads back to build the first
     * screen.
     */
    public static Intent createIntent(Context context, String domain) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        intent.putExtra("key_domain", domain);
        return intent;
    }

    /**
     * success true means the reset finished: a success snackbar is queued and the activity closes.
     * Otherwise the verify-code step is shown again, with its last flag forced true.
     */
    private void handleResetResult(String domain, String account, boolean isPhoneNumber, boolean success) {
        if (success) {
            // The task is queued before finish(). When it runs, it looks up the content view of
            // the Activity it is given, not of this one.
            TaskQueue.getInstance().enqueue(new PasswordUpdatedNotifier(this));
            finish();
            return;
        }
        // Passing autoSend true only matters if the verify fragment has to be created again. If it
        // is still on the stack, onVerificationSent only pops back to it.
        onVerificationSent(domain, account, isPhoneNumber, true);
    }

    /**
     * Example outcomes: a non-pending member goes to set-new-password; a pending member goes to
     * the sign-up guide with that member; with no member, the sign-up guide is shown when sign-up
     * is enabled and contact-us otherwise. The sign-up flag is only consulted when groupMember is
     * null.
     */
    private void showNextStep(String domain, String account, boolean isPhoneNumber, Group2 group, String code, GroupMember groupMember) {
        boolean signUpEnabled;
        boolean isActiveMember = false;
        if (group != null) {
            signUpEnabled = group.isSignUpEnabled();
        } else {
            // When verification returned no group, the flag comes from the session's group. This
            // assumes the session info and its group are non-null.
            signUpEnabled = SessionManager.getInstance().getSessionInfo().getGroup().isSignUpEnabled();
        }
        if (groupMember != null && !groupMember.isPending()) {
            isActiveMember = true;
        }
        if (isActiveMember) {
            showSetNewPasswordScreen(domain, account, code, isPhoneNumber);
        } else if (groupMember != null) {
            showSignUpGuideWithUser(domain, groupMember, isPhoneNumber, code);
        } else if (signUpEnabled) {
            showSignUpGuide(domain, account, isPhoneNumber, code);
        } else {
            showContactUsGuide(domain);
        }
    }

    private void popBackStackTo(String tag) {
        // With flags 0, entries above the named one are popped and the named entry stays on top.
        // This only finds a step because every add uses its tag as the back-stack name.
        getSupportFragmentManager().popBackStackImmediate(tag, 0);
    }

    @Override
    public void onSignUp(String domain, @NonNull GroupMember groupMember, boolean isPhoneNumber, String code) {
        // An existing SignUpFragment found by tag is reused. Only when none exists is a new one
        // built from verify arguments for the member.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        String tag = SignUpFragment.TAG;
        Fragment fragment = supportFragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = SignUpFragment.newInstance(SignUpFragment.createVerifyArgs(domain, groupMember, isPhoneNumber, code));
        }
        // add rather than replace keeps the earlier steps underneath, so back reveals them again.
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
    }

    @Override
    public void onVerificationSent(String domain, String account, boolean isPhoneNumber, boolean autoSend) {
        // The verify screen is created only once. Later calls pop back to it and discard any steps
        // pushed above it.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        String tag = VerifyCodeFragment.TAG;
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            // The lambda captures domain, account and isPhoneNumber so that a successful
            // verification can continue in showNextStep.
            VerifyCodeFragment.OnVerifySuccessListener listener = (group, code, groupMember) -> showNextStep(domain, account, isPhoneNumber, group, code, groupMember);
            // isPhoneNumber picks phone or email verification.
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, isPhoneNumber ? VerifyCodeFragment.newPhoneInstance(domain, account, null, 100, autoSend, listener) : VerifyCodeFragment.newEmailInstance(domain, account, null, 100, autoSend, listener), tag).addToBackStack(tag).commit();
            return;
        }
        popBackStackTo(tag);
    }

    @Override
    public void onSignUpByAccount(String domain, String account, boolean isPhoneNumber, String code, String qrToken) {
        // Same as onSignUp, but the sign-up arguments are built from the account string and
        // qrToken instead of a GroupMember.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        String tag = SignUpFragment.TAG;
        Fragment fragment = supportFragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = SignUpFragment.newInstance(SignUpFragment.createAccountArgs(domain, account, isPhoneNumber, false, code, qrToken));
        }
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment, tag).addToBackStack(tag).commit();
    }

    public void showContactUsGuide(String domain) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // The literal tag is also used as the back-stack name, so popBackStackTo can return to
        // this screen.
        Fragment fragment = supportFragmentManager.findFragmentByTag("GuideToContactUsFragment");
        if (fragment == null) {
            fragment = GuideToContactUsFragment.newInstance(domain);
        }
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "GuideToContactUsFragment").addToBackStack("GuideToContactUsFragment").commit();
    }

    public void showSignUpGuideWithUser(String domain, GroupMember groupMember, boolean isPhoneNumber, String code) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // This shares its tag with showSignUpGuide, so whichever guide fragment is already present
        // is reused.
        Fragment fragment = supportFragmentManager.findFragmentByTag("GuideToSignUpFragment");
        if (fragment == null) {
            fragment = GuideToSignUpFragment.newInstance(domain, groupMember, isPhoneNumber, code);
        }
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "GuideToSignUpFragment").addToBackStack("GuideToSignUpFragment").commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // The fragment on top of the container decides the back action.
        Fragment fragment = supportFragmentManager.findFragmentById(R.id.fragment_container);
        boolean canPop = true;
        if (fragment instanceof SetNewPasswordFragment) {
            // Back from set-new-password closes the whole flow instead of returning to
            // verification.
            finish();
        } else if (fragment instanceof BaseActivity2.BackPressInterceptor) {
            // If the interceptor does not consume the press, only a SignUpFragment falls through
            // to the default pop. Any other interceptor that declines gets no action.
            if (!((BaseActivity2.BackPressInterceptor) fragment).handleBackPress() && (fragment instanceof SignUpFragment)) {
                super.onBackPressed();
            }
        } else if ((fragment instanceof GuideToSignUpFragment) || (fragment instanceof GuideToContactUsFragment)) {
            // From either guide, back skips the verify step and returns to the first screen.
            popBackStackTo("SendResetLinkFragment");
        } else {
            // The first screen is the only entry when the count is 1. Popping it would leave an
            // empty container, so the activity finishes instead. With a count of 2, back pops to
            // the previous step.
            if (supportFragmentManager.getBackStackEntryCount() <= 1) {
                canPop = false;
            }
            if (canPop) {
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
        // The first screen is seeded only when the container is empty, so fragments restored after
        // recreation are not duplicated. The domain falls back to "" when there is no intent.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, ForgotPasswordFragment.newInstance(getIntent() != null ? getIntent().getStringExtra("key_domain") : ""), "SendResetLinkFragment").addToBackStack("SendResetLinkFragment").commit();
        }
    }

    public void showSignUpGuide(String domain, String account, boolean isPhoneNumber, String code) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Like showSignUpGuideWithUser, but the guide is built from the raw account when no member
        // record exists.
        Fragment fragment = supportFragmentManager.findFragmentByTag("GuideToSignUpFragment");
        if (fragment == null) {
            fragment = GuideToSignUpFragment.newInstanceForAccount(domain, account, isPhoneNumber, code);
        }
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "GuideToSignUpFragment").addToBackStack("GuideToSignUpFragment").commit();
    }

    public void showSetNewPasswordScreen(String domain, String account, String code, boolean isPhoneNumber) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        String tag = "SetNPFragment";
        // As with verification, this screen is created once. A repeat call pops back to it.
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            // The reset result callback goes to handleResetResult, which either closes the flow or
            // reopens verification.
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, SetNewPasswordFragment.newInstance(domain, account, code, isPhoneNumber, false, success -> handleResetResult(domain, account, isPhoneNumber, success)), tag).addToBackStack(tag).commit();
        } else {
            popBackStackTo(tag);
        }
    }
}
