/*
 * Listener for a successful code check on the verify screen. It holds the editing fragment, its
 * fragment manager, the contact and whether that contact is a phone, and it chooses between an
 * inline error and the update.
 */
package profile.contact;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;

import app.binder.model.Group2;
import app.binder.model.GroupMember;

class VerificationCallback implements VerifyCodeFragment.OnVerifySuccessListener {

    final EditEmailPhoneFragment fragment;
    final FragmentManager fragmentManager;
    final boolean isPhone;
    final String contact;

    /**
     * @param isVerifiedContact true for a phone number, false for an email address
     */
    VerificationCallback(EditEmailPhoneFragment fragment, FragmentManager fragmentManager, boolean isVerifiedContact, String contact) {
        this.fragment = fragment;
        this.fragmentManager = fragmentManager;
        isPhone = isVerifiedContact;
        this.contact = contact;
    }

    @Override
    public void onVerifySuccess(Group2 group, @NonNull String verificationCode, @Nullable GroupMember member) {
        // The verify screen is popped first. A non-null member leads to the already-in-use error.
        // Otherwise the update is posted to the calling thread's Looper, so it runs in a later
        // message.
        fragmentManager.popBackStack();
        if (null != member) {
            fragment.showAlreadyInUseError();
        } else {
            new Handler().post(new PostVerificationRunnable(this, verificationCode));
        }
    }
}
