/*
 * Runs a multi-step password change inside one fragment container: it starts with current-password
 * verification, which the presenter answers with either the change form or an error. It can
 * instead go through the forgot-password screen, code verification and setting a new password.
 * Each step is added under its own tag as a back-stack entry with the same name, and asking for a
 * step that already exists pops back to it. A back-stack listener shows the topmost flow fragment
 * and hides the one beneath it, finishing when none remains. Success queues a snackbar task and
 * finishes the activity.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import api.ResponseData;

import app.binder.model.Group2;
import app.binder.model.GroupMember;
import app.callback.Callback;
import app.util.ActivityTask;
import app.util.SnackbarUtil;
import app.util.TaskQueue;

import core.AppContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChangePasswordActivity extends BaseActivity2 implements ChangePasswordView {

    private ChangePasswordPresenter presenter;

    /**
     * Simple class names used both as fragment tags and as back-stack entry names, so
     * popBackStackTo and isRemovableFragment depend on them matching.
     */
    private static final String changePasswordTag = ChangePasswordFragment.class.getSimpleName();
    private static final String requestFragmentTag = VerifyPasswordFragment.class.getSimpleName();

    // True for fragments that are not part of the password flow.
    private static boolean isRemovableFragment(@Nullable String tag) {
        if (changePasswordTag.equals(tag)) {
            return false;
        }
        if (requestFragmentTag.equals(tag)) {
            return false;
        }
        if (VerifyCodeFragment.TAG.equals(tag)) {
            return false;
        }
        return !"SetNPFragment".equals(tag);
    }

    /**
     * Creates the phone or email variant only when none exists; a successful check moves on to
     * setting a new password with the verified code. Otherwise it pops back to the existing entry,
     * which discards any steps above it.
     */
    @Override
    public void showVerification(String account, boolean isPhoneNumber, boolean sendVerificationCode) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = VerifyCodeFragment.TAG;
        if (fm.findFragmentByTag(tag) == null) {
            VerifyCodeFragment.OnVerifySuccessListener listener = new VerifyCodeFragment.OnVerifySuccessListener() {

                @Override
                public void onVerifySuccess(Group2 domain, @NonNull String code, @Nullable GroupMember member) {
                    showSetNewPassword(account, code, isPhoneNumber);
                }
            };

            VerifyCodeFragment verifyCodeFragment;
            if (isPhoneNumber) {
                verifyCodeFragment = VerifyCodeFragment.newPhoneInstance(null, account, null, 100, sendVerificationCode, listener);
            } else {
                verifyCodeFragment = VerifyCodeFragment.newEmailInstance(null, account, null, 100, sendVerificationCode, listener);
            }
            fm.beginTransaction().add(R.id.layout_fragment, verifyCodeFragment, tag).addToBackStack(tag).commit();
        } else {
            popBackStackTo(tag);
        }
    }

    /**
     * When the password is not validated, the error goes to the verify fragment instead;
     * requestFragment can be null after restoration, in which case nothing is shown.
     */
    @Override
    public void showChangePassword(boolean validated, String rules) {
        if (validated) {
            ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
            changePasswordFragment.setListener(changeListener);
            Bundle data = new Bundle();
            data.putString("pwd", rules);
            changePasswordFragment.setArguments(data);
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, changePasswordFragment, changePasswordTag).addToBackStack(changePasswordTag).commit();
        } else if (requestFragment != null) {
            requestFragment.showPasswordError();
        }
    }

    /**
     * Adds a ForgotPasswordFragment under "FPFragment", or pops back to it if it is already
     * present.
     */
    private void showFingerprintPrompt() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "FPFragment";
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new ForgotPasswordFragment();
            fm.beginTransaction().add(R.id.layout_fragment, fragment, tag).addToBackStack(tag).commit();
        } else {
            popBackStackTo(tag);
        }
    }

    /**
     * From the set-new-password step, back returns to password verification and drops the code and
     * forgot steps above it. With one entry or none it finishes rather than emptying the
     * container. For example, a stack of verify and change pops back to verify.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.layout_fragment);
        if (fragment instanceof SetNewPasswordFragment) {
            popBackStackTo(requestFragmentTag);
            return;
        }
        if (fm.getBackStackEntryCount() <= 1) {
            finish();
            return;
        }
        fm.popBackStack();
    }

    /**
     * Flag 0 keeps the named entry and pops only what lies above it, running synchronously; if the
     * name is not on the stack, nothing is popped.
     */
    private void popBackStackTo(String tag) {
        getSupportFragmentManager().popBackStackImmediate(tag, 0);
    }

    /**
     * Filters a copy so that the manager's own list is not modified. The last remaining fragment
     * is treated as the visible one and the one before it is hidden; for example, verify plus
     * change shows change and hides verify. An empty result finishes the activity.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> added = new ArrayList<>(fm.getFragments());
            for (Iterator<Fragment> iterator = added.iterator(); iterator.hasNext(); ) {
                Fragment f = iterator.next();
                if (isRemovableFragment(f.getTag())) {
                    iterator.remove();
                }
            }
            int size = added.size();
            if (size == 0) {
                finish();
                return;
            }
            Fragment visible = added.get(size - 1);
            if (size > 1) {
                Fragment aVisible = added.get(size - 2);
                fm.beginTransaction().show(visible).hide(aVisible).commit();
            } else {
                fm.beginTransaction().show(visible).commit();
            }
        }
    };

    /**
     * The presenter gets null data and is attached before any fragment exists, because its
     * callbacks target this activity. A fresh start adds password verification as the first
     * back-stack entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mep_activity_change_password);

        presenter = new ChangePasswordPresenterImpl();
        presenter.setData(null);
        presenter.attachView(this);

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);

        Fragment fragment = fm.findFragmentById(R.id.layout_fragment);
        if (fragment == null) {
            requestFragment = new VerifyPasswordFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.layout_fragment, requestFragment, requestFragmentTag).addToBackStack(requestFragmentTag).commit();
            requestFragment.setCallback(requestListener);
        } else {
            // Restored flow fragments get their callbacks from this activity again. Only these two
            // types are rewired.
            Fragment verifyFragment = fm.findFragmentByTag(requestFragmentTag);
            if (verifyFragment instanceof VerifyPasswordFragment) {
                requestFragment = (VerifyPasswordFragment) verifyFragment;
                requestFragment.setCallback(requestListener);
            }
            Fragment changeFragment = fm.findFragmentByTag(changePasswordTag);
            if (changeFragment instanceof ChangePasswordFragment) {
                ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment) changeFragment;
                changePasswordFragment.setListener(changeListener);
            }
        }
    }

    /**
     * Detaching stops late presenter callbacks from reaching the destroyed activity; the
     * back-stack listener is removed because it was added in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Remains null after restoration if no VerifyPasswordFragment is found under its tag.
     */
    private VerifyPasswordFragment requestFragment;

    /**
     * Hides the keyboard using the content view's window token. The message is queued as a task
     * that receives an activity and skips itself when there is no content view; this activity then
     * finishes.
     */
    @Override
    public void onSuccess() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        IBinder token = findViewById(android.R.id.content).getWindowToken();
        imm.hideSoftInputFromWindow(token, 0);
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

    /**
     * The tag must match the "SetNPFragment" literal in isRemovableFragment. Success queues the
     * snackbar and finishes; failure reopens code verification with sendVerificationCode set to
     * true.
     */
    public void showSetNewPassword(final String account, final String verificationCode, final boolean isPhoneNumber) {
        String tag = "SetNPFragment";
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            final SetNewPasswordFragment setNewPasswordFragment = SetNewPasswordFragment.newInstance(null, account, verificationCode, isPhoneNumber,
                    true, new SetNewPasswordFragment.ResultListener() {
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
                    } else {
                        showVerification(account, isPhoneNumber, true);
                    }
                }
            });
            fm.beginTransaction().add(R.id.layout_fragment, setNewPasswordFragment, tag).addToBackStack(tag).commit();
        } else {
            popBackStackTo(tag);
        }
    }

    /**
     * Code 400 shows a mismatch dialog, 3000 goes through onSuccess, and anything else shows the
     * raw message.
     */
    @Override
    public void showErrorCode(int errorCode, String message) {
        Log.d(changePasswordTag, "showAlert(), errorCode: {}, message: {}", errorCode, message);
        if (errorCode == 400) {
            showAlertDialog(getString(R.string.Failed), getString(R.string.Failed_Password_Not_Match));
        } else if (errorCode == 3000) {
            onSuccess();
        } else {
            showError(message);
        }
    }

    /**
     * Uses the application context rather than this activity.
     */
    private void showAlertDialog(String s, String s1) {
        MXAlertDialog.showAlert(AppContext.getContext(), s, s1, R.string.OK, null);
    }

    /**
     * When rules arrive, the fragment is looked up by tag at that moment, so a fragment recreated
     * in the meantime still gets them; a failed load leaves it without rules.
     */
    private final ChangePasswordFragment.Listener changeListener = new ChangePasswordFragment.Listener() {
        @Override
        public void onRequestRules() {
            if (presenter != null) {
                presenter.loadPasswordRules(new Callback<ResponseData>() {
                    @Override
                    public void onCompleted(ResponseData rules) {
                        ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag(changePasswordTag);
                        if (changePasswordFragment != null) {
                            changePasswordFragment.setPasswordRules(rules);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // ignore
                    }
                });
            }
        }

        @Override
        public void onSubmit(String oldPassword, String newPassword) {
            if (presenter != null) {
                presenter.submitPasswordChange(oldPassword, newPassword);
            }
        }
    };

    /**
     * onVerify passes the entered password to the presenter, onForgotPassword opens the forgot
     * screen, and onCancel ends the whole flow.
     */
    private final VerifyPasswordFragment.Callback requestListener = new VerifyPasswordFragment.Callback() {
        @Override
        public void onVerify(String password) {
            if (presenter != null) {
                presenter.showPasswordError(password);
            }
        }

        @Override
        public void onForgotPassword() {
            showFingerprintPrompt();
        }

        @Override
        public void onCancel() {
            finish();
        }
    };
}
