/*
 * Hosts the steps of creating a conversation from a workflow template in one fragment container,
 * starting with AssignRolesFragment on a fresh launch. getStartIntent packs the template as a
 * parceled UserBinderVO, and onCreate unwraps it into the activity-scoped CreateFlowViewModel,
 * where the hosted fragments can read it. Each back stack change reruns refreshToolbar, which sets
 * the icon from the stack depth and the title and tabs from the fragment in the container.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.flow.AddDetailsFragment
import app.flow.AssignRolesFragment
import app.flow.CreateFlowViewModel
import app.flow.FlowPreviewFragment
import com.google.android.material.color.MaterialColors
import com.google.android.material.tabs.TabLayout
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import org.parceler.Parcels

class CreateFlowConversationActivity : BaseActivity2(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView
    private lateinit var tabLayout: TabLayout

    /**
     * Reverses the wrapping done in getStartIntent. No extra is put when that method got a null
     * template or one without isBoardType200, so callers must expect a null binder.
     */
    private fun getUserBinder(): UserBinder? = Parcels.unwrap<UserBinderVO>(
        intent?.getParcelableExtra<Parcelable>(EXTRA_BINDER)
    )?.toUserBinder()

    /**
     * Any pushed entry gives a back arrow and an empty stack a close icon, so one pushed step
     * (count 1) shows the back arrow. Only the preview step shows tabs, and a fragment other than
     * the three checked keeps the previous title and tab state.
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

        if (current is AssignRolesFragment) {
            toolbarTitle.text = getString(R.string.assign_roles)
            tabLayout.visibility = View.GONE
        } else if (current is AddDetailsFragment) {
            toolbarTitle.text = getString(R.string.add_details)
            tabLayout.visibility = View.GONE
        } else if (current is FlowPreviewFragment) {
            toolbarTitle.text = getString(R.string.flow_preview_create)
            tabLayout.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_flow_conversation)

        toolbar = findViewById(R.id.toolbar)
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(toolbar)
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        // Both icons route to onBackPressed, so back and close share the system back behaviour.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        tabLayout = findViewById(R.id.tabLayout)
        tabLayout.setSelectedTabIndicatorColor(
            MaterialColors.getColor(
                tabLayout,
                R.attr.colorPrimary
            )
        )

        // Activity scope keeps one instance across configuration changes, and the binder is
        // reassigned from the Intent on every onCreate, including recreations.
        val flowViewModel: CreateFlowViewModel = ViewModelProvider(this)[CreateFlowViewModel::class.java]
        flowViewModel.binder = getUserBinder()

        // After recreation the FragmentManager restores the existing fragment, so adding again
        // would put a second AssignRolesFragment in the container.
        if (savedInstanceState == null) {
            val fragment = AssignRolesFragment.createFragment()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()

            // Runs the add now so refreshToolbar below finds the fragment instead of null.
            supportFragmentManager.executePendingTransactions()
        }

        // The first add is not on the back stack and fires no listener, so the first title comes
        // from the direct refreshToolbar call.
        supportFragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    companion object {
        private const val TAG = "CreateFlowConversation"

        private const val EXTRA_BINDER = "UserBinderVO"

        /**
         * A non-null template without isBoardType200 is logged and left out, so the activity then
         * starts with a null binder.
         */
        fun getStartIntent(context: Context, template: UserBinder?): Intent {
            val intent = Intent(context, CreateFlowConversationActivity::class.java)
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
