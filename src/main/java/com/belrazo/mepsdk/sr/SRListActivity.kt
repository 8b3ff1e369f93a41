/*
 * Shows one SearchListFragment under a toolbar whose navigation icon acts like the back button.
 * onCreate sets up the toolbar first. Then, only when UiUtils.isLollipopOrLater() returns true,
 * enableEdgeToEdge reports top and bottom inset values: they become the toolbar's top margin and
 * the container's bottom margin. Last, onCreate adds the fragment on a fresh start only. newIntent
 * builds the Intent that opens this screen.
 */
package com.belrazo.mepsdk.sr

import app.sr.SearchListFragment
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.marginBottom
import androidx.core.view.marginLeft
import androidx.core.view.marginRight
import androidx.core.view.marginTop
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.R
import app.deeplink.InsetsListener
import app.deeplink.enableEdgeToEdge
import app.deeplink.setMargins

class SRListActivity : BaseActivity2() {
    private lateinit var mToolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_sr)

        mToolbar = findViewById<Toolbar>(R.id.toolbar).also {
            setSupportActionBar(it)
        }
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        mToolbar.setNavigationOnClickListener(this@SRListActivity::onNavigationClick)

        if (UiUtils.isLollipopOrLater()) {
            val container = findViewById<View>(R.id.fragment_container)
            enableEdgeToEdge(this, object : InsetsListener {
                override fun onInsetsChanged(top: Int, bottom: Int) {
                    mToolbar.setMargins(mToolbar.marginLeft, top, mToolbar.marginRight, mToolbar.marginBottom)
                    // Each view keeps its other three margins as laid out, so only the side next
                    // to the inset moves.
                    container.setMargins(container.marginLeft, container.marginTop, container.marginRight, bottom)
                }
            })
        }

        val fragmentManager = supportFragmentManager
        // After recreation the fragment manager restores the fragment already in the container, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = SearchListFragment.newInstance(false)
            // If newInstance returns null, the container stays empty.
            if (fragment != null) {
                fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
                // Runs the add at once instead of later on the main thread, so the fragment is
                // attached before onCreate returns.
                fragmentManager.executePendingTransactions()
            }
        }
    }

    private fun onNavigationClick(v: View?) {
        onBackPressed()
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context?): Intent {
            val intent = Intent(context, SRListActivity::class.java)
            // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK. Any
            // other context, and a null one, gets the Intent without the flag.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
