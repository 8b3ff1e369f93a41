/*
 * Shows the activity_flow_illustration layout under a toolbar installed as the action bar, with an
 * up arrow and no title; the arrow only calls onBackPressed. getStartIntent builds the launch
 * Intent and adds FLAG_ACTIVITY_NEW_TASK when the context is an Application.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.mepsdk.R

class FlowIllustrationActivity : BaseActivity2() {
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow_illustration)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        /**
         * Takes no extras, so the screen has no input beyond its layout.
         */
        fun getStartIntent(context: Context): Intent {
            val intent = Intent(context, FlowIllustrationActivity::class.java)
            if (context is Application) {
                // Add this flag to start activity from application context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
