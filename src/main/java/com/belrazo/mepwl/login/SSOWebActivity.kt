/*
 * Opens a screen that hosts SsoLoginFragment for a Uri that start passes under the arg_uri extra.
 * The fragment is added only when none with the tag exists yet. After recreation the fragment
 * manager restores the earlier fragment, and adding another would stack a duplicate. The Uri is
 * null if the extra is missing.
 */
package com.belrazo.mepwl.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.belrazo.binder.ui.base.BaseActivity
import com.belrazo.mepwl.R

class SSOWebActivity : BaseActivity() {
    companion object {
        fun start(context: Context, uri: Uri) {
            val intent = Intent(context, SSOWebActivity::class.java)
            intent.putExtra("arg_uri", uri)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso_web)
        val fm = supportFragmentManager
        if (fm.findFragmentByTag("SSOWebActivity") == null) {
            val uri = intent.getParcelableExtra<Uri>("arg_uri")
            val fragment = SsoLoginFragment.newInstance(uri)
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment, "SSOWebActivity")
                    .commit()
        }
    }
}
