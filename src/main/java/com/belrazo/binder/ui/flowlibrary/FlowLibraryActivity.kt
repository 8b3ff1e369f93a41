/*
 * Hosts the workflow template list in one fragment container until an EventBus event tells it to
 * finish. On first launch onCreate adds FlowTemplateListFragment and runs the transaction at once;
 * refreshToolbar then sets the navigation icon from the back stack depth and the title while the
 * list is current, and reruns on each back stack change. The activity stays registered on the
 * default EventBus from onCreate to onDestroy, and onSubscribeEvent finishes it on an ItemPayload
 * of type 217.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import app.flow.FlowTemplateListFragment
import app.payload.ItemPayload
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FlowLibraryActivity : BaseActivity2(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbar: MaterialToolbar

    /**
     * A pushed entry gives a back arrow and an empty stack a close icon; the title is only set
     * while FlowTemplateListFragment is in the container, so other fragments keep the previous
     * title.
     */
    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")
        if (count > 0) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close)
        }
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d(TAG, "refreshToolbar: current=$current")

        if (current is FlowTemplateListFragment) {
            setTitle(R.string.ftl)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow_template_lib)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // Only on a first launch, since after recreation the FragmentManager restores the list
        // fragment itself.
        if (savedInstanceState == null) {
            val fragment = FlowTemplateListFragment.newInstance()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()

            // Runs the add now so the refreshToolbar call below already sees the list fragment and
            // sets the title.
            supportFragmentManager.executePendingTransactions()
        }
        supportFragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
        // Paired with EventBus.getDefault().unregister(this) in onDestroy, which runs before super.onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Any other payload type is ignored. With no thread mode given, EventBus calls this on the
     * posting thread.
     */
    @Subscribe
    fun onSubscribeEvent(event: ItemPayload) {
        if (event.type == 217) {
            finish()
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    companion object {
        private const val TAG = "FlowLibraryActivity"

        @JvmStatic
        fun getStartIntent(context: Context): Intent {
            val intent = Intent(context, FlowLibraryActivity::class.java)
            if (context is Application) {
                // Add this flag to start activity from application context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }

}
