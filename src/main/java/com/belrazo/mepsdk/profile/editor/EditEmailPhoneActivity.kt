/*
 * Hosts EditEmailPhoneFragment in one container and hands it an edit type plus either the email or
 * the phone number from the launching intent. newIntent writes the extras under the same keys that
 * onCreate reads.
 */
package com.belrazo.mepsdk.profile.editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.mepsdk.R
import profile.contact.EditEmailPhoneFragment

class EditEmailPhoneActivity : BaseActivity2() {

    /**
     * Finishing here skips popping the back-stack entry added in onCreate, which would remove the
     * fragment and leave the activity empty.
     */
    override fun onBackPressed() {
        val f = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (f is EditEmailPhoneFragment) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_email_phone)

        val intent = intent
        // A missing extra defaults to 0, the email editor; any type other than 0 and 1 passes
        // neither value.
        val editType = intent.getIntExtra("arg_edit_type", 0)
        val email = intent.getStringExtra("arg_email")
        val phone = intent.getStringExtra("arg_phone")

        val args = Bundle()
        args.putInt("arg_edit_type", editType)
        // edit type 0 edits the email, 1 the phone number
        when (editType) {
            0 -> args.putString("arg_email", email)
            1 -> args.putString("arg_phone", phone)
        }
        val fragment = EditEmailPhoneFragment()
        fragment.arguments = args
        val fm = supportFragmentManager
        // After recreation the manager has restored the tagged fragment, so this check keeps a
        // second one from being added.
        if (fm.findFragmentByTag("EditEmailPhoneFragment") == null) {
            val ft = fm.beginTransaction()
            ft.add(R.id.fragment_container, fragment, "EditEmailPhoneFragment")
                    .addToBackStack("EditEmailPhoneFragment")
                    .commit()
        }
    }

    companion object {

        @JvmStatic
        fun newIntent(context: Context, editType: Int, email: String?, phoneNumber: String?): Intent {
            val ret = Intent(context, EditEmailPhoneActivity::class.java)
            ret.putExtra("arg_edit_type", editType)
            // Null values are left out, so onCreate reads them back as null.
            if (email != null) {
                ret.putExtra("arg_email", email)
            }
            if (phoneNumber != null) {
                ret.putExtra("arg_phone", phoneNumber)
            }
            return ret
        }
    }
}
