/*
 * Runs account deletion as a chain of fragments in one container. A pre-delete screen appears on
 * start, a verification-code screen appears when onVerificationRequested fires, and the deletion
 * screen appears once a code is verified. Each step is added with a tag that also names its
 * back-stack entry, so popBackStackTo can return to any step, and an existing step is revisited
 * rather than added twice.
 */
package com.belrazo.mepsdk.account

import android.os.Bundle
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment
import app.account.DeleteAccountFragment
import deleteaccount.PreDeleteAccountFragment
import app.account.VerificationListener

class DeleteAccountActivity : BaseActivity2(), VerificationListener {
    /**
     * Back from the deletion screen skips the verification screen. Back from the first screen
     * finishes the activity instead of popping that entry, which would leave the container empty.
     */
    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment is DeleteAccountFragment) {
            popBackStackTo("PreDeleteAccountFragment")
        } else if (currentFragment is PreDeleteAccountFragment) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    private fun popBackStackTo(tag: String) {
        val fm = supportFragmentManager
        // Flag 0 pops every entry above the named one and keeps that entry itself; a tag that is
        // not on the stack pops nothing.
        fm.popBackStackImmediate(tag, 0)
    }

    override fun onVerificationRequested(email: String?, phoneNumber: String?) {
        val fm = supportFragmentManager
        val tag = VerifyCodeFragment.TAG
        var fragment = fm.findFragmentByTag(tag)
        if (fragment == null) {
            // On success the verification code is passed on, together with the same email and
            // phone, to open the deletion screen.
            val listener = VerifyCodeFragment.OnVerifySuccessListener { _, verificationCode, _ ->
                showDoDeleteAccount(email, phoneNumber, verificationCode)
            }
            // Email wins when both are given; if both are null or empty, no fragment is created
            // and nothing happens.
            if (!email.isNullOrEmpty()) {
                fragment = VerifyCodeFragment.newEmailInstance(
                    null, email, null, 500,
                    false, listener,
                )
            } else if (!phoneNumber.isNullOrEmpty()) {
                fragment = VerifyCodeFragment.newPhoneInstance(
                    null, phoneNumber, null, 500,
                    false, listener,
                )
            }
            fragment?.let {
                val ft = fm.beginTransaction()
                ft.add(R.id.fragment_container, it, tag).addToBackStack(tag).commit()
            }
        } else {
            popBackStackTo(tag)
        }
    }

    fun showDoDeleteAccount(email: String?, phoneNumber: String?, verificationCode: String) {
        val fm = supportFragmentManager
        val tag = "DoDeleteAccountFragment"
        val fragment = fm.findFragmentByTag(tag)
        if (fragment == null) {
            fm.beginTransaction().add(
                R.id.fragment_container, DeleteAccountFragment.newInstance(email, phoneNumber, verificationCode),
                tag,
            ).addToBackStack(tag).commit()
        } else {
            popBackStackTo(tag)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)
        val fm = supportFragmentManager
        val tag = "PreDeleteAccountFragment"
        val fragment = fm.findFragmentByTag(tag)
        // On recreation the fragment is restored under the same tag, so it is not added again.
        if (fragment == null) {
            fm.beginTransaction()
                .add(R.id.fragment_container, PreDeleteAccountFragment.Factory.create(), tag)
                .addToBackStack(tag)
                .commit()
        }
    }
}
