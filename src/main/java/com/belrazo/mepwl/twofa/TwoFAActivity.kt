/*
 * Hosts the two-factor login step, showing either a fragment that sends a code or a fragment that
 * verifies one. createIntent packs the credentials, the channels to display and the optional link
 * bundles and follow-up intent into extras. Each fragment receives its own Bundle copy of all
 * those extras. When both a displayed email and a displayed phone are present, the send-code
 * fragment comes first. Otherwise onCreate goes straight to selectDelivery, the VerificationView
 * callback, which strips the unused channel from the arguments.
 */
package com.belrazo.mepwl.twofa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belrazo.binder.ui.base.BaseActivity
import com.belrazo.mepwl.R
import app.verification.VerificationCodeFragment
import app.verification.VerificationView
import app.verification.VerifyLoginCodeFragment

class TwoFAActivity : BaseActivity(), VerificationView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_factor_authentication)
        val displayedEmail = intent.getStringExtra("displayed_email")
        val displayedPhoneNumber = intent.getStringExtra("displayed_phone_number")
        // The send-code fragment is chosen only when both values are non-empty.
        if (!displayedEmail.isNullOrEmpty() && !displayedPhoneNumber.isNullOrEmpty()) {
            showSendCodeFragment()
        } else {
            // With only an email present, isPhone is true and the phone extra is removed; with
            // only a phone, or neither, isPhone is false and the email extra is removed instead.
            // No back stack entry is added here.
            selectDelivery(false, !displayedEmail.isNullOrEmpty())
        }
    }

    fun showSendCodeFragment() {
        // Copying into a new Bundle means later removals change only the fragment's arguments, not
        // the intent.
        val args = Bundle().apply { putAll(intent?.extras) }
        val fragmentManager = supportFragmentManager
        fragmentManager?.apply {
            // The tag lookup stops a second instance from being added when one already exists, for
            // example after recreation.
            var fragment = findFragmentByTag("SendLoginVerificationCodeFragment")
            if (fragment == null) {
                fragment = VerificationCodeFragment.newInstance(args)
                fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, "SendLoginVerificationCodeFragment")
                    .commit()
            }
        }
    }

    override fun selectDelivery(showOtherOption: Boolean, isPhone: Boolean) {
        val args = Bundle().apply { putAll(intent?.extras) }
        if (isPhone) {
            args.remove("displayed_phone_number")
        } else {
            args.remove("displayed_email")
        }
        val fragmentManager = supportFragmentManager
        fragmentManager?.apply {
            val transaction = fragmentManager.beginTransaction()
            // If the fragment already exists, nothing is added, but the transaction is still
            // committed and may still be put on the back stack.
            var fragment = findFragmentByTag("VerifyLoginVerificationCodeFragment")
            if (fragment == null) {
                fragment = VerifyLoginCodeFragment.create(args)
                transaction.add(R.id.fragment_container, fragment, "VerifyLoginVerificationCodeFragment")
            }
            if (showOtherOption) {
                // With this entry, pressing back undoes the add and returns to the fragment
                // underneath.
                transaction.addToBackStack(null)
            }
            transaction.commit()
        }
    }

    companion object {
        fun createIntent(
            context: Context,
            domain: String?,
            email: String?,
            phoneNumber: String?,
            pass: String,
            userId: String,
            displayedEmail: String?,
            displayedPhoneNumber: String?,
            appLinkBundle: Bundle?,
            meetingLinkBundle: Bundle?,
            nextTaskIntent: Intent?
        ): Intent {
            // Nullable values are put only when non-null, so the receiving code sees absent keys
            // rather than null extras; pass and user_id are always present.
            return Intent(context, TwoFAActivity::class.java).apply {
                domain?.let { putExtra("domain", domain) }
                email?.let { putExtra("email", email) }
                phoneNumber?.let { putExtra("phone", phoneNumber) }
                putExtra("pass", pass)
                putExtra("user_id", userId)
                displayedEmail?.let { putExtra("displayed_email", displayedEmail) }
                displayedPhoneNumber?.let { putExtra("displayed_phone_number", displayedPhoneNumber) }
                appLinkBundle?.let {
                    // Copying into a fresh Bundle keeps keys the caller adds to its bundle later
                    // out of the intent.
                    val appLink = Bundle().apply { putAll(it) }
                    putExtra("app_link", appLink)
                }
                meetingLinkBundle?.let {
                    val meetingLink = Bundle().apply { putAll(it) }
                    putExtra("meeting_link_bundle", meetingLink)
                }
                nextTaskIntent?.let { putExtra("next_task_intent", nextTaskIntent) }
            }
        }
    }
}
