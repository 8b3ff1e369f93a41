/*
 * Previews one workflow template and offers a Use action that moves on to
 * CreateFlowConversationActivity. getStartIntent puts the template in as a parceled UserBinderVO;
 * onCreate unwraps it into userBinder, passes it to WorkflowPreviewFragment on first launch, and
 * refreshToolbar takes the title from its workflow name. The Use item is added to the toolbar's
 * own menu and its click starts the next screen from the same extra. While registered on the
 * default EventBus, an ItemPayload of type 217 finishes it.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import app.flow.WorkflowPreviewFragment
import app.payload.ItemPayload
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

class UseFlowTemplateActivity : BaseActivity2(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var useMenuItem: MenuItem

    private var userBinder: UserBinder? = null

    private fun getUserBinder(): UserBinder? = Parcels.unwrap<UserBinderVO>(
        intent?.getParcelableExtra<Parcelable>(EXTRA_BINDER)
    )?.toUserBinder()

    /**
     * Passes the binder unwrapped from this activity's extra to
     * CreateFlowConversationActivity.getStartIntent, which repeats the isBoardType200 check, so a
     * null here starts that screen with no binder in its view model.
     */
    private fun handleMenuItemClick() {
        Log.d(TAG, "performUse: ")
        startActivity(CreateFlowConversationActivity.getStartIntent(this, getUserBinder()))
    }

    private fun refreshToolbar() {
        Log.d(TAG, "refreshToolbar: count=${supportFragmentManager.backStackEntryCount}")
        // The icon is always the back arrow, whatever the back stack depth.
        toolbar.setNavigationIcon(R.drawable.mep_btn_back)
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d(TAG, "refreshToolbar: current=$current")

        if (current is WorkflowPreviewFragment) {
            // Falls back to an empty title when the binder or its workflow is null.
            toolbar.title = userBinder?.workflow?.name ?: ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow_template_lib)
        toolbar = findViewById(R.id.toolbar)
        // Without setSupportActionBar the menu lives on the toolbar itself, so clicks arrive
        // through setOnMenuItemClickListener rather than onOptionsItemSelected.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // Group 2, id MENU_ITEM_USE, order 0, always shown as an action rather than in the
        // overflow.
        useMenuItem = toolbar.menu.add(2, MENU_ITEM_USE, 0, R.string.Use).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_ITEM_USE -> {
                    handleMenuItemClick()
                    true
                }

                else -> false
            }
        }

        // Set before the fragment is created and before refreshToolbar, both of which read it; the
        // field is not saved, so recreation reads it from the Intent again.
        userBinder = getUserBinder()
        if (savedInstanceState == null) {
            val fragment = WorkflowPreviewFragment.newInstance(userBinder)
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()

            // Runs the add now so refreshToolbar below sees WorkflowPreviewFragment and sets the
            // title.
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

    @Subscribe
    fun onSubscribeEvent(event: ItemPayload) {
        // Any other payload type is ignored; the handler runs on the posting thread.
        if (event.type == 217) {
            finish()
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    companion object {
        private const val TAG = "UseFlowTemplateActivity"
        private const val EXTRA_BINDER = "UserBinderVO"

        private const val MENU_ITEM_USE = 1001

        fun getStartIntent(context: Context, template: UserBinder?): Intent {
            val intent = Intent(context, UseFlowTemplateActivity::class.java)
            if (context is Application) {
                // Add this flag to start activity from application context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            template?.apply {
                if (isBoardType200) {
                    val userBinderVO = UserBinderVO()
                    userBinderVO.copyFrom(this)
                    intent.putExtra(EXTRA_BINDER, Parcels.wrap(userBinderVO))
                } else {
                    Log.w(TAG, "getStartIntent: not a workflow template!")
                }
            }
            return intent
        }
    }
}
