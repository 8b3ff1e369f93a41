/*
 * Runs one screen that creates or edits a to-do, approval, acknowledgement or file request, chosen
 * by an integer type in the launching Intent. The companion factories pack that type, the
 * destination binder id and optional Parceler-wrapped value objects into extras; onCreate reads
 * them back through the private getters, picks and seeds the matching ViewModel, and adds the
 * first form fragment. Every back-stack change recomputes the toolbar icon and title from
 * whichever fragment fills the container. EventBus events about finished or deleted items show an
 * alert whose callback closes the screen. The EventBus registration made in onCreate is undone in
 * onDestroy.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.binder.model.WorkflowStep
import app.payload.ItemPayload
import app.util.BinderActionUtil
import app.util.EntityFileUtil
import app.filerequest.FileRequestFragment
import app.filerequest.FileRequestViewModel
import app.ui.datetime.NewTodoFragment
import app.ui.datetime.NewTodoViewModel
import app.ui.datetime.AdditionalOptionsFragment as TodoAdditionalOptionsFragment
import acknowledge.AcknowledgementFragment
import acknowledge.AcknowledgementViewModel
import acknowledge.AdditionalOptionsFragment
import action.ActionAssigneesFragment
import action.ActionPreviewFragment
import action.ActionViewModel
import action.CustomDueDateFragment
import action.MemberSelectFragment
import approval.ApprovalViewModel
import approval.NewApprovalFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

/**
 * Listens to its own fragment back stack so the toolbar follows each push and pop of the
 * sub-screens.
 */
class NewActionActivity : BaseActivity2(), FragmentManager.OnBackStackChangedListener {
    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: AppCompatTextView
    /**
     * Stays null when the type extra matches none of 200, 10, 20 or 30; then no fragment is added
     * and the draft is not seeded. It is always fetched through ViewModelProvider, so recreation
     * returns the retained instance.
     */
    private var viewModel: ActionViewModel? = null
    /**
     * Kept so the flow-finished event can skip its alert while this step alert is showing, and so
     * onDestroy can dismiss it.
     */
    private var stepDialog: AlertDialog? = null

    /**
     * Used by the approval, acknowledgement and file request branches; the to-do branch unwraps a
     * BinderTodoVO itself instead. With no action_obj extra (a new action) the editing transaction
     * ends up null, and with no current_step extra the flow step does too.
     */
    private fun initViewModel(viewModel: ActionViewModel) {
        Log.d(TAG, "init: ")
        val transactionObj: BinderTransactionVO? = Parcels.unwrap(actionObj)
        val currentStep: WorkflowStepVO? = Parcels.unwrap(currentStep)
        viewModel.editingTransaction = transactionObj?.toBinderTransaction()
        viewModel.flowStep = currentStep?.toWorkflowStep()
    }

    /**
     * Back arrow when a sub-screen is stacked or an existing transaction is being edited, close
     * icon otherwise. The four top-level forms show the intent's header title at fixed size when
     * one was given, else a default string with auto-size; the other sub-screens always use fixed
     * strings. If the current fragment matches no branch, the previous title stays. Example: a new
     * approval with count 0 and no header gets the close icon and the auto-sized new-approval
     * string.
     */
    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")
        // && binds tighter than ||, so this reads count > 0 OR (a ViewModel exists AND it has a
        // transaction).
        if (count > 0 || viewModel != null && viewModel!!.hasTransaction()) {
            mToolbar.setNavigationIcon(R.drawable.mep_btn_back)
        } else {
            mToolbar.setNavigationIcon(R.drawable.ic_close)
        }
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d(TAG, "refreshToolbar: current=$current")
        val headerTitle = actionHeaderTitle
        if (current is MemberSelectFragment) {
            updateTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.select_assignee)
        } else if (current is ActionAssigneesFragment) {
            // The assignees screen clears the title rather than setting its own.
            mToolbarTitle.text = ""
        } else if (current is ActionPreviewFragment) {
            updateTitleAutoSize(true)
            // Editing an existing transaction says save, a new one says send.
            mToolbarTitle.text = getString(if (viewModel?.hasTransaction() == true)
                R.string.preview_and_save else R.string.preview_and_send)
        } else if (current is NewApprovalFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                updateTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                updateTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.new_approval)
            }
        } else if (current is AcknowledgementFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                updateTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                updateTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.New_acknowledgement)
            }
        } else if (current is AdditionalOptionsFragment) {
            updateTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.Additional_options)
        } else if (current is TodoAdditionalOptionsFragment) {
            updateTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.Additional_options)
        } else if (current is FileRequestFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                updateTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                updateTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.New_file_request)
            }
        } else if (current is NewTodoFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                updateTitleAutoSize(false)
                mToolbarTitle.text = headerTitle
            } else {
                updateTitleAutoSize(true)
                mToolbarTitle.text = getString(R.string.new_todo)
            }
        } else if (current is CustomDueDateFragment) {
            updateTitleAutoSize(true)
            mToolbarTitle.text = getString(R.string.Custom_due_date)
        }
    }

    /**
     * true shrinks text uniformly from 20 sp down to 12 sp in 1 sp steps to fit; false turns
     * auto-size off so the header title keeps the view's configured size.
     */
    private fun updateTitleAutoSize(autoSize: Boolean) {
        if (autoSize) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mToolbarTitle, 12, 20, 1, TypedValue.COMPLEX_UNIT_SP)
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(mToolbarTitle, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        }
    }

    /**
     * Defaults to 0 when the extra is missing, which matches no branch in onCreate.
     */
    private val actionType: Int
        get() = intent.getIntExtra(EXTRA_ACTION_TYPE, 0)
    private val actionObj: Parcelable?
        get() = intent.getParcelableExtra(EXTRA_ACTION_OBJ)
    /**
     * Builds a new BinderTransaction on every read. Both writers of this extra,
     * createTemplateIntent and createCopyIntent, wrap a BinderTransactionVO, which is what the
     * cast expects.
     */
    private val actionTemplate: BinderTransaction?
        get() {
            val templateObj: Parcelable? = intent.getParcelableExtra(EXTRA_ACTION_TEMPLATE)
            if (templateObj != null) {
                val vo = Parcels.unwrap<Any>(templateObj) as BinderTransactionVO
                return vo.toBinderTransaction()
            }
            return null
        }
    private val actionTitle: String?
        get() = intent.getStringExtra(EXTRA_ACTION_TITLE)
    private val actionDescription: String?
        get() = intent.getStringExtra(EXTRA_ACTION_DESCRIPTION)
    private val actionFileId: String?
        get() = intent.getStringExtra(EXTRA_ACTION_FILE_ID)
    /**
     * Set by the edit and copy factories; when present it replaces the default title of the
     * top-level form.
     */
    private val actionHeaderTitle: String?
        get() = intent.getStringExtra(EXTRA_ACTION_HEADER_TITLE)
    private val currentStep: Parcelable?
        get() = intent.getParcelableExtra(EXTRA_CURRENT_STEP)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        // Lets the layout draw behind the system bars; the insets listener at the end of onCreate
        // pads the views back into the visible area.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.setContentView(R.layout.activity_new_action)
        mToolbar = findViewById(R.id.toolbar)
        mToolbarTitle = mToolbar.findViewById(R.id.toolbar_title)
        super.setSupportActionBar(mToolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(true)
        }
        // Routes the toolbar icon through onBackPressed, so it pops a stacked sub-screen or, with
        // an empty stack, finishes, just like the system back key.
        mToolbar.setNavigationOnClickListener { view: View? -> onBackPressed() }
        val fragmentManager = supportFragmentManager
        // Seeding runs only on first creation. On recreation the fragment manager restores the
        // fragments and the retained ViewModel keeps its fields, so nothing is re-read from the
        // intent.
        if (savedInstanceState == null) {
            val actionType = actionType
            Log.d(TAG, "onCreate: actionType=$actionType")
            var nextFragment: Fragment? = null
            when (actionType) {
                // to-do
                200 -> {
                    viewModel = ViewModelProvider(this)[NewTodoViewModel::class.java]
                    // The to-do path expects action_obj to hold a BinderTodoVO, as
                    // createTodoEditIntent writes it.
                    val todoObj: BinderTodoVO? = Parcels.unwrap(actionObj)
                    val currentStep: WorkflowStepVO? = Parcels.unwrap(currentStep)
                    (viewModel as NewTodoViewModel).setOriginalTodo(todoObj?.toBinderTodo())
                    (viewModel as NewTodoViewModel).flowStep = currentStep?.toWorkflowStep()
                    // Each branch passes the destination binder id to its fragment; every factory
                    // sets that extra.
                    nextFragment = NewTodoFragment.newInstance(intent.getStringExtra(EXTRA_DEST_BINDER_ID))
                }
                // approval
                10 -> {
                    viewModel = ViewModelProvider(this)[ApprovalViewModel::class.java]
                    initViewModel(viewModel!!)
                    nextFragment = NewApprovalFragment.newInstance(intent.getStringExtra(EXTRA_DEST_BINDER_ID))
                }
                // acknowledgement
                20 -> {
                    viewModel = ViewModelProvider(this)[AcknowledgementViewModel::class.java]
                    initViewModel(viewModel!!)
                    nextFragment = AcknowledgementFragment.newInstance(intent.getStringExtra(EXTRA_DEST_BINDER_ID))
                }
                // file request
                30 -> {
                    viewModel = ViewModelProvider(this)[FileRequestViewModel::class.java]
                    initViewModel(viewModel!!)
                    nextFragment = FileRequestFragment.newInstance(intent.getStringExtra(EXTRA_DEST_BINDER_ID))
                }
            }
            // Seeding shared by all four types; absent extras leave description, file id, title
            // and template null.
            if (viewModel != null) {
                // The draft keeps the same integer code used to choose the branch above.
                viewModel!!.draft.type = actionType
                viewModel!!.setFlowStepDescription(actionDescription)
                viewModel!!.actionFileId = actionFileId
                viewModel!!.sourceBinderId = actionTitle
                viewModel!!.templateTransaction = actionTemplate
            }
            if (nextFragment != null) {
                fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, nextFragment)
                    .commit()
                // Runs the add now so that findFragmentById in refreshToolbar below already sees
                // the form; otherwise the title would stay unset until the next back-stack change.
                // The add is not put on the back stack, so the count stays 0.
                fragmentManager.executePendingTransactions()
            }
        } else {
            // Must map codes to the same ViewModel classes as the first-creation branch, or a
            // different instance than the one the fragments were seeded with would be returned.
            viewModel = when (actionType) {
                200 -> ViewModelProvider(this)[NewTodoViewModel::class.java]
                10 -> ViewModelProvider(this)[ApprovalViewModel::class.java]
                20 -> ViewModelProvider(this)[AcknowledgementViewModel::class.java]
                30 -> ViewModelProvider(this)[FileRequestViewModel::class.java]
                else -> null
            }
        }
        refreshToolbar()
        // Added after the first refresh, so later titles come only from back-stack changes.
        fragmentManager.addOnBackStackChangedListener(this)
        val rootView = findViewById<View>(R.id.layout_root)
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_layout)
        // The system-bar and keyboard insets are merged; the top goes to the app bar, left, right
        // and bottom to the root, so the form shrinks above the keyboard. Returning CONSUMED keeps
        // child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v: View, insetsCompat: WindowInsetsCompat ->
            val insets: Insets = insetsCompat.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            appBarLayout.setPadding(appBarLayout.paddingLeft, insets.top, appBarLayout.paddingRight, appBarLayout.paddingBottom)
            rootView.setPadding(insets.left, rootView.paddingTop, insets.right, insets.bottom)
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Reacts to item events by their integer code. Most alerts require an existing transaction,
     * i.e. editing; the object-finished alert does not. Each alert's callback finishes the
     * activity.
     */
    @Subscribe
    internal fun handleEvents(evt: ItemPayload) {
        when (evt.type) {
            232 -> {
                // Avoids stacking the flow-finished alert on top of a step-finished alert that is
                // still open.
                val shown = stepDialog != null && stepDialog!!.isShowing
                Log.d(TAG, "handleEvents: ACTION_FLOW_FINISHED, step finished dialog shown? $stepDialog")
                if (viewModel != null && viewModel!!.hasTransaction() && !shown) {
                    BinderActionUtil.showFlowFinishedAlert(this) { finish() }
                }
            }
            226 -> {
                Log.d(TAG, "handleEvents: ACTION_ACTION_OBJECT_FINISHED")
                // Shown whether or not an existing transaction is being edited; the false flag
                // distinguishes it from the step alert below.
                BinderActionUtil.showActionFinishedAlert(this, false, actionType) { finish() }
            }
            // Both deletion codes lead to the same alert and close.
            223, 224 -> {
                Log.d(TAG, "handleEvents: ACTION_ACTION_OBJECT_DELETED/ACTION_WORKFLOW_STEP_DELETED")
                if (viewModel != null && viewModel!!.hasTransaction()) {
                    BinderActionUtil.showActionDeletedAlert(this, actionType) { finish() }
                }
            }
            225 -> {
                Log.d(TAG, "handleEvents: ACTION_WORKFLOW_STEP_FINISHED")
                if (viewModel != null && viewModel!!.hasTransaction()) {
                    // The returned dialog is stored so the flow-finished event and onDestroy can
                    // check it.
                    stepDialog = BinderActionUtil.showActionFinishedAlert(this, true, actionType) { finish() }
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregisters before the dialog is dismissed and before super, so no event can open a new
        // alert on a destroyed activity.
        EventBus.getDefault().unregister(this)
        if (stepDialog != null && stepDialog!!.isShowing) {
            // Dismissing here keeps a showing dialog from outliving its window.
            stepDialog!!.dismiss()
        }
        super.onDestroy()
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    companion object {
        /**
         * Starts a new action inside a workflow step; the step is copied into a WorkflowStepVO and
         * Parceler-wrapped, then unwrapped in onCreate into the ViewModel's flowStep.
         */
        fun createIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, actionType)
            val stepObj = WorkflowStepVO()
            stepObj.copyFrom(currentStep)
            intent.putExtra(EXTRA_CURRENT_STEP, Parcels.wrap(stepObj))
            return intent
        }

        /**
         * Same as createIntent plus a template transaction, which onCreate stores as
         * templateTransaction.
         */
        fun createTemplateIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            template: BinderTransaction
        ): Intent {
            val intent = createIntent(context, destBinderId, actionType, currentStep)
            val templateObj = BinderTransactionVO()
            templateObj.copyFrom(template)
            intent.putExtra(EXTRA_ACTION_TEMPLATE, Parcels.wrap(templateObj))
            return intent
        }

        /**
         * Always uses type 200, so the to-do branch and its BinderTodoVO unwrap are taken.
         */
        @JvmStatic
        fun createTodoEditIntent(
            context: Context,
            destBinderId: String,
            action: TaskEntity,
            stepPosition: Int
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, 200)
            val actionObj = BinderTodoVO()
            actionObj.copyFrom(action)
            intent.putExtra(EXTRA_ACTION_OBJ, Parcels.wrap(actionObj))
            intent.putExtra(EXTRA_ACTION_TITLE, action.name)
            // The note is stored only when non-empty, so an empty note leaves the description
            // extra absent (null in onCreate).
            if (!TextUtils.isEmpty(action.note)) {
                intent.putExtra(EXTRA_ACTION_DESCRIPTION, action.note)
            }
            intent.putExtra(EXTRA_ACTION_HEADER_TITLE, context.getString(R.string.edit_to_do))
            return intent
        }

        /**
         * Uses the transaction's own type. Only 10, 20 and 30 get an edit header; any other type
         * logs a warning and adds none, so refreshToolbar falls back to the default title.
         */
        @JvmStatic
        fun createEditIntent(
            context: Context,
            destBinderId: String,
            action: BinderTransaction,
            stepPosition: Int
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, action.type)
            val actionObj = BinderTransactionVO()
            actionObj.copyFrom(action)
            intent.putExtra(EXTRA_ACTION_OBJ, Parcels.wrap(actionObj))
            val titleResId = when (action.type) {
                10 -> R.string.edit_approval
                20 -> R.string.edit_acknowledgement
                30 -> R.string.edit_file_request
                else -> {
                    Log.w(TAG, "getEditIntent: " + action.type + " not supported!")
                    0
                }
            }
            if (titleResId != 0) {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, context.getString(titleResId))
            }
            return intent
        }

        /**
         * A bare new action: without step or object extras, flowStep and editingTransaction both
         * end up null.
         */
        fun createTransactionIntent(
            context: Context,
            destBinderId: String,
            transactionType: Int
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, transactionType)
            return intent
        }

        /**
         * The feed's type is a separate code space from the action type: 200 here means a file
         * feed, not a to-do. Feed types other than those listed add no title, description or file.
         */
        @JvmStatic
        fun createFeedIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            feed: BinderFeed
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, actionType)
            when (feed.type) {
                // feed carrying a comment
                102 -> {
                    val binderMessage = feed.boardComment
                    if (binderMessage != null && !TextUtils.isEmpty(binderMessage.text)) {
                        // A to-do has no separate description here, so comment text becomes its
                        // title; other actions take it as description. Example: a 102 feed with
                        // text "Sign" and actionType 10 sets action_description to "Sign".
                        if (actionType == 200) {
                            intent.putExtra(EXTRA_ACTION_TITLE, binderMessage.text)
                        } else {
                            intent.putExtra(EXTRA_ACTION_DESCRIPTION, binderMessage.text)
                        }
                    }
                }
                // feeds carrying a file
                300, 200, 201 -> {
                    val binderFile = feed.file
                    if (binderFile != null) {
                        // The file id goes to actionFileId and the file's display name becomes the
                        // action title.
                        intent.putExtra(EXTRA_ACTION_FILE_ID, binderFile.id)
                        intent.putExtra(EXTRA_ACTION_TITLE, EntityFileUtil.getDisplayName(binderFile))
                    }
                }
            }
            return intent
        }

        @JvmStatic
        fun createFileIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            file: BinderFile
        ): Intent {
            // Same extras as the file branch of createFeedIntent, without the null check because
            // the file is non-null.
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, actionType)
            intent.putExtra(EXTRA_ACTION_FILE_ID, file.id)
            intent.putExtra(EXTRA_ACTION_TITLE, EntityFileUtil.getDisplayName(file))
            return intent
        }

        /**
         * The source is passed as a template, not as action_obj, so the copy is treated as a new
         * action with no editing transaction.
         */
        fun createCopyIntent(
            context: Context,
            destBinderId: String,
            action: BinderTransaction
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            intent.putExtra(EXTRA_ACTION_TYPE, action.type)
            val templateObj = BinderTransactionVO()
            templateObj.copyFrom(action)
            intent.putExtra(EXTRA_ACTION_TEMPLATE, Parcels.wrap(templateObj))
            // Example: templateName "Invoice" gives header "Invoice"; an empty templateName falls
            // back to the title, and if that is empty too refreshToolbar shows the default title.
            if (!TextUtils.isEmpty(action.templateName)) {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, action.templateName)
            } else {
                intent.putExtra(EXTRA_ACTION_HEADER_TITLE, action.title)
            }
            return intent
        }

        private const val TAG = "NewActionActivity"
        /**
         * These keys are shared by the factories and the private getters; a factory and its reader
         * must use the same constant, or the reader sees null or the 0 default.
         */
        private const val EXTRA_DEST_BINDER_ID = "dest_binder_id"
        private const val EXTRA_ACTION_TYPE = "action_type"
        private const val EXTRA_ACTION_OBJ = "action_obj"
        private const val EXTRA_ACTION_TEMPLATE = "action_template"
        private const val EXTRA_ACTION_TITLE = "action_title"
        private const val EXTRA_ACTION_DESCRIPTION = "action_description"
        private const val EXTRA_ACTION_FILE_ID = "action_file_id"
        private const val EXTRA_ACTION_HEADER_TITLE = "action_header_title"
        private const val EXTRA_CURRENT_STEP = "current_step"
    }
}
