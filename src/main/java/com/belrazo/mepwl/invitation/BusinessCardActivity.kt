/*
 * Hosts a business-card screen in a single fragment container. createIntent packs a domain, an
 * optional token, optional member ids and a QR flag into extras. Both onCreate and onNewIntent
 * pass the intent to handleIntent, which rebuilds the member and puts a new BusinessCardFragment
 * in the container. Back presses go first to the fragment in the container, which may consume
 * them.
 */
package com.belrazo.mepwl.invitation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.businesscard.BusinessCardFragment
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.mepwl.R
import com.belrazo.util.Log
import app.binder.model.GroupMember

class BusinessCardActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun createIntent(
            ctx: Context,
            domain: String,
            token: String?,
            member: GroupMember?,
            isQrCode: Boolean): Intent {
            val intent = Intent(ctx, BusinessCardActivity::class.java)
            intent.putExtra("domain", domain)
            intent.putExtra("token", token)
            // Both member ids are written only for a non-null member, and handleIntent rebuilds a
            // member only when both come back non-empty.
            member?.let {
                intent.putExtra("group_id", member.objectId)
                intent.putExtra("member_id", member.id)
            }
            intent.putExtra("is_qr_code", isQrCode)
            return intent
        }
    }

    override fun onBackPressed() {
        val topFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // A fragment that implements the interceptor returns true from handleBackPress to consume
        // the press. Otherwise the activity's default back handling runs.
        if (topFragment is BaseActivity2.BackPressInterceptor) {
            if (topFragment.handleBackPress()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wl_activity_business_card)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val token = intent?.getStringExtra("token")
        val domain = intent?.getStringExtra("domain")
        // isEmpty is true for both null and "", so this guard also makes the domain!! below
        // non-null. finish only schedules closing, which is why the explicit return is needed.
        if (TextUtils.isEmpty(domain)) {
            finish()
            Log.d("BusinessCardActivity", "can not open business card, domain is unspecified.")
            return
        }
        var member: GroupMember? = null
        intent?.let {
            val objectId = intent.getStringExtra("group_id")
            val memberId = intent.getStringExtra("member_id")
            if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(memberId)) {
                member = GroupMember(objectId, memberId)
            }
            val businessCardFragment = BusinessCardFragment.newInstance(
                domain!!,
                token,
                member,
                intent.getBooleanExtra("is_qr_code", false)
            )
            // replace, not add, so a second intent swaps out the previous card instead of stacking
            // a new one over it.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, businessCardFragment)
                .commit()
        }
    }
}
