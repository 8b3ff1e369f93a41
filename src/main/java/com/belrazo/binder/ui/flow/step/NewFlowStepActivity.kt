/*
 * Lets the user choose an action type for a new workflow step in AddStepFragment and then continue
 * with the Next menu item. The step arrives as a parceled WorkflowStepVO, is turned into a
 * WorkflowStep, and is handed to a shared ActionTypeViewModel whose actionType drives the menu
 * state. Next opens the content library for types 30, 40, 41 and 50, and opens NewActionActivity
 * for type 60. EventBus events close the screen: type 228 finishes it, and type 232 shows an alert
 * first. The companion's appContext remembers the context that built the last intent and is
 * cleared in onDestroy.
 */
package com.belrazo.binder.ui.flow.step

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import contentlibrary.ContentLibraryListFragment
import core.AppContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import flowstep.ActionTypeViewModel
import flowstep.AddStepFragment
import app.binder.model.WorkflowStep
import org.parceler.Parcels
import app.payload.ItemPayload
import app.util.AppManager
import app.util.BinderActionUtil

/**
 * This class create the activity to create a workflow step.
 */
class NewFlowStepActivity : BaseActivity2() {
    /**
     * This stays null until onCreateOptionsMenu runs. updateNextMenuItem skips it while it is
     * null.
     */
    private var nextMenuItem: MenuItem? = null
    private lateinit var viewModel: ActionTypeViewModel
    private lateinit var mWorkflowStep: WorkflowStep

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_step_after)
        // Registering here and unregistering in onDestroy keeps the subscription tied to this
        // activity's lifetime.
        EventBus.getDefault().register(this)

        // set the top toolbar
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Config the action bar
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { v: View -> onNavigationClick(this, v) }
        val fragMgr = supportFragmentManager
        // Checking the container first keeps recreation from adding a second AddStepFragment.
        if (fragMgr.findFragmentById(R.id.fragment_container) == null) {
            val fragment = AddStepFragment.newInstance()
            fragMgr.beginTransaction().add(
                R.id.fragment_container,
                fragment
            ).commit()
        }
        // The unwrapped value is cast directly, so a missing extra or a different wrapped type
        // makes this throw.
        val workflowStepVO =
            Parcels.unwrap<Any>(intent.extras?.getParcelable<Parcelable>("WorkflowStepVO")) as WorkflowStepVO
        mWorkflowStep = workflowStepVO.toWorkflowStep()
        // init view model
        viewModel = ViewModelProvider(this).get(ActionTypeViewModel::class.java)
        ActionTypeViewModel.setInstance(viewModel)
        // initStep runs before the observer is attached, so the first value the observer sees
        // already reflects this step.
        viewModel.initStep(mWorkflowStep)
        viewModel.actionType.observe(this, Observer {
            onActionTypeChanged(this)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_new_action, menu)
        nextMenuItem = menu.findItem(R.id.menu_item_next)
        // The menu starts disabled whatever the current action type is. Only the next actionType
        // change enables it.
        updateNextMenuItem(false)
        return true
    }

    /**
     * Start the flow for the corresponding workflow step.
     */
    private fun proceedToNextStep() {
        // For example, 41 opens the content library and 60 opens NewActionActivity. Null or any
        // other value does nothing.
        val actionType: Int? = viewModel.actionType.value as Int?
        if (actionType == 30 || actionType == 40 || actionType == 41 || actionType == 50) {
            val arguments = Bundle()
            // The arguments carry all intent extras, WorkflowStepVO and binder_id, plus
            // arg_action_type.
            arguments.putAll(intent.extras)
            val actionType: Int = viewModel.actionType.value!!.toInt()
            arguments.putInt("arg_action_type", actionType.toInt())
            DimenUtil.startActivityWithFragment(
                this,
                MXStackActivity::class.java,
                ContentLibraryListFragment::class.java.name,
                arguments,
                ContentLibraryListFragment::class.java.name
            )
        } else if (actionType == 60) {
            // objectId is the same value that createIntent stored under binder_id.
            val binderId = mWorkflowStep.objectId
            startActivity(
                NewActionActivity.createIntent(
                    this@NewFlowStepActivity,
                    binderId,
                    200,
                    mWorkflowStep
                )
            )
        }
    }

    private fun updateNextMenuItem(enable: Boolean) {
        val ss = SpannableString(AppContext.getString(R.string.Next))
        val next = ForegroundColorSpan(
            if (enable) MaterialColors.getColor(
                this,
                R.attr.colorPrimary,
                0
            ) else MaterialColors.getColor(this, R.attr.colorOnDisabled, 0)
        )
        // The color span covers the whole title.
        ss.setSpan(next, 0, ss.length, 0)
        if (nextMenuItem != null) {
            nextMenuItem!!.isEnabled = enable
            nextMenuItem?.setTitle(ss)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Clearing the static reference stops the companion from holding the launching context
        // after this screen is gone.
        appContext = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_next) {
            proceedToNextStep()
        }
        // super is always called, even after Next has been handled here.
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun onSubscribeEvent(event: ItemPayload) {
        when (event.type) {
            228 -> {
                // finish this Activity.
                Log.d("NewFlowStepActivity", "onSubscribeEvent: ACTION_FLOW_STEP_ADDED")
                finish()
            }
            232 -> {
                // skip when the folder is processed in parallel or its status is 20
                val folder = viewModel.folder
                if (folder != null && (folder.isProcessInParallel || folder.status == 20)) {
                    Log.d("NewFlowStepActivity", "onSubscribeEvent: ACTION_FLOW_FINISHED ignored!")
                    return
                }

                // The alert is shown on the activity that AppManager reports as current, which may
                // not be this one.
                val curActivity = AppManager.getInstance().currentActivity()
                BinderActionUtil.showUnableToAddStepAlert(curActivity) {
                    val activityFrom: Context? = appContext
                    Log.d(
                        "NewFlowStepActivity",
                        "onSubscribeEvent: ACTION_FLOW_FINISHED, contextFrom=" + activityFrom
                    )
                    // If the launching context is an Activity, every other activity is popped,
                    // which returns to it. Otherwise only this screen finishes.
                    if (activityFrom is Activity) {
                        AppManager.getInstance().popActivitiesExcept(activityFrom)
                    } else {
                        finish()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * This is shared by all instances and is overwritten by each createIntent call.
         */
        var appContext: Context? = null

        @JvmStatic
        fun newIntent(context: Context, step: WorkflowStep): Intent {
            return createIntent(context, step)
        }

        fun createIntent(context: Context, step: WorkflowStep): Intent {
            appContext = context
            val intent = Intent(context, NewFlowStepActivity::class.java)
            val workflowStepVO: WorkflowStepVO = WorkflowStepVO()
            workflowStepVO.copyFrom(step)
            val extras = Bundle()
            extras.putParcelable("WorkflowStepVO", Parcels.wrap(workflowStepVO))
            // binder_id carries the step's objectId next to the wrapped VO.
            extras.putString("binder_id", step.objectId)
            intent.putExtras(extras)
            return intent
        }

        /**
         * The companion has no instance, so these helpers take the activity explicitly.
         */
        private fun onNavigationClick(activity: NewFlowStepActivity, v: View) {
            activity.finish()
        }

        /**
         * Next is disabled only for type 0. Null or any other value, for example 30, enables it.
         */
        private fun onActionTypeChanged(activity: NewFlowStepActivity) {
            val actionType: Int? = activity.viewModel.actionType.value as Int?
            activity.updateNextMenuItem(actionType == null || actionType != 0)
        }
    }
}
