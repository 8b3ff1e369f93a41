/*
 * Runs the steps of creating or editing an e-sign request inside one fragment container, and fills
 * a shared SignatureViewModel from intent extras before the first fragment is added. The
 * "arg_from" extra picks the first fragment and also decides how back and close behave. Whenever
 * the back stack changes, the toolbar icon and title are worked out again from the back stack
 * depth and the fragment now in the container. The EventBus subscription lasts from onCreate to
 * onDestroy, so ItemPayload events can open a dialog that ends the page. The companion builders
 * make intents in the shape onCreate reads.
 */
package com.belrazo.binder.ui.pageview.sign

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.esign.ESignPreviewDetailFragment
import app.esign.NewESignFragment
import app.esign.SelectSignerFragment
import app.esign.SignatureViewModel
import app.payload.ItemPayload
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels
import config.AppConfig

/**
 * This will be a single page activity which response to create new E-Sign.
 */
class CreateSignActivity : BaseActivity2(), FragmentManager.OnBackStackChangedListener  {

    /**
     * Starting mode, read from "arg_from". The code tests for 0, 1 and 2, and it stays 1 when the
     * extra is absent.
     */
    private var argFrom: Int = 1

    private lateinit var mToolbar: Toolbar
    private lateinit var viewModel: SignatureViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_e_sign)
        // Where the activity was started from
        val intent = intent
        if (intent != null) {
            argFrom = intent.getIntExtra("arg_from", 1)
        }

        // Paired with the unregister in onDestroy; the subscriber method onSubscribeEvent receives
        // ItemPayload posts while the activity is alive.
        EventBus.getDefault().register(this)

        mToolbar = findViewById(R.id.toolbar)
        super.setSupportActionBar(mToolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        mToolbar.setNavigationOnClickListener { onBackPressed() }

        // The view model is scoped to this activity, so it survives configuration changes, and any
        // fragment that asks for it with the activity as owner gets the same instance.
        viewModel = ViewModelProvider(this).get(SignatureViewModel::class.java)
        // Seeding runs only on first creation. On recreation the view model and the restored
        // fragments already hold state; seeding again would overwrite edits and add a second root
        // fragment.
        if (savedInstanceState == null) {
            viewModel.orgObjectId = this.intent.getStringExtra("edit_org_binder_id")
            viewModel.signerId = this.intent.getStringExtra("edit_org_signature_id")
            val isEdit = this.intent.getBooleanExtra("e_sign_is_edit", false)
            viewModel.isExistingBinder = isEdit
            // If started from a flow
            val bundle = intent.extras
            // The workflow step travels wrapped by Parceler. When it is present, the request is
            // treated as shared, and the step's objectId becomes the template before
            // onBinderLoaded runs.
            val wvo: WorkflowStepVO? = Parcels.unwrap(bundle?.getParcelable<Parcelable>("WorkflowStepVO"))
            if (wvo != null) {
                viewModel.isSharedSignature = true
                viewModel.flowStep = wvo.toWorkflowStep()
                val flowBinderId = viewModel.flowStep?.objectId
                viewModel.templateId = flowBinderId
                viewModel.onBinderLoaded()
            }

            val flowId = this.intent.getStringExtra("workflow_binder_id")
            // TextUtils.isEmpty treats null and "" alike. A workflow binder id wins over the edit
            // branch and replaces any templateId set from the step above.
            if (!TextUtils.isEmpty(flowId)) {
                viewModel.templateId = flowId
                viewModel.templateKey = intent.getStringExtra("workflow_step_id")
                //mock
                val emptyFile = SignatureFile()
                // A placeholder SignatureFile carrying only the binder id and the file id, so the
                // view model can work from ids.
                emptyFile.objectId = flowId
                emptyFile.id = intent.getStringExtra("mock_signature_id")
                viewModel.attachSignatureFile(emptyFile)
            } else if (isEdit) { // Edit
                // set files
                val emptyFile = SignatureFile()
                emptyFile.objectId = this.intent.getStringExtra("edit_org_binder_id")
                emptyFile.id = this.intent.getStringExtra("edit_org_signature_id")
                viewModel.attachSignatureFile(emptyFile)
            }

            var fragment: BaseFragment

            // Example: arg_from 1 opens SelectSignerFragment with all extras (or an empty bundle)
            // and marks a pending commit. Arg_from 0 or 2 opens NewESignFragment for the
            // destination binder, and 2 also sets useCommitFlow.
            if (argFrom == 1) {
                fragment = SelectSignerFragment.newInstance(intent?.extras ?: Bundle())
                viewModel.pendingCommit = true
                // The template (its binder and e-sign file) the request is made from: submitting
                // counts one more use of it.
                viewModel.orgObjectId = this.intent.getStringExtra("extra_args_content_library_orginal_binder_id")
                viewModel.signerId = this.intent.getStringExtra("extra_args_content_library_esign_file_id")
            } else {
                if (argFrom == 2) {
                    viewModel.useCommitFlow = true
                }
                val signatureId = intent?.getStringExtra("extra_args_content_library_esign_file_id")
                val binderId = intent?.getStringExtra("extra_args_content_library_dst_binder_id")
                val signatureFile = SignatureFile()
                signatureFile.id = signatureId
                signatureFile.objectId = binderId
                // The draft fields are copied from a SignatureFile that was just built, so they
                // get that object's starting values, not values from the intent.
                viewModel.draft.name = signatureFile.name
                viewModel.draft.description = signatureFile.description
                viewModel.draft.dueDate = signatureFile.dueDate
                viewModel.signatureFile = signatureFile
                viewModel.binderId = binderId
                fragment = NewESignFragment.newInstance(binderId)
            }

            // Added without addToBackStack, so this fragment is the root and backStackEntryCount
            // is 0 while it is shown.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
            // Runs the commit now so that findFragmentById in refreshToolbar finds the new
            // fragment.
            supportFragmentManager.executePendingTransactions()

            // Refresh Toolbar.
            refreshToolbar()
            supportFragmentManager.addOnBackStackChangedListener(this)
        }
    }

    private fun refreshToolbar() {
        val bsec = supportFragmentManager.backStackEntryCount
        Log.d("CreateSignActivity", "refreshToolbar: count=$bsec")
        // Example: arg_from 1 with count 0 shows the close icon. Arg_from 0 or 2, or any count
        // above 0, shows the back arrow.
        if ((argFrom != 0) && (argFrom != 2) && (bsec <= 0)) {
            mToolbar.setNavigationIcon(R.drawable.ic_close)
            mToolbar.navigationContentDescription = getString(com.belrazo.mepsdk.R.string.Description_Close_page)
        } else {
            mToolbar.setNavigationIcon(R.drawable.mep_btn_back)
            mToolbar.navigationContentDescription = getString(R.string.Description_Navigate_up)
        }

        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("CreateSignActivity", "refreshToolbar: current=$current")
        // A fragment of any other type leaves the previous title in place.
        when (current) {
            is NewESignFragment -> {
                supportActionBar?.title = getString(if (viewModel.isExistingBinder) R.string.Review_ESign_Details else  com.belrazo.mepsdk.R.string.E_Sign_details)
            }
            is SelectSignerFragment -> {
                supportActionBar?.title = getString(com.belrazo.mepsdk.R.string.Select_signers)
            }
            is ESignPreviewDetailFragment -> {
                supportActionBar?.title = getString(if (viewModel.isExistingBinder) com.belrazo.mepsdk.R.string.preview_and_save else com.belrazo.mepsdk.R.string.Preview_send)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        val current: Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // Before leaving the form, its inputs are copied into the view model and the signature
        // file is updated, so the edits are kept.
        if (current is NewESignFragment) {
            current.syncActionData()
            viewModel.updateSignatureFile()
        }
        val bsec = supportFragmentManager.backStackEntryCount
        // Trace: arg_from 1 at count 0 calls close(), which finishes the page. Arg_from 2 at count
        // 0 sets page-from 4. Arg_from 0 sets page-from 1 at any depth. In every case
        // super.onBackPressed still pops or finishes.
        if (argFrom != 0 && bsec <= 0) {
            if (argFrom != 2) {
                close()
            } else {
                AppConfig.getInstance().setPageFrom(4)
            }
        } else if (argFrom == 0) {
            AppConfig.getInstance().setPageFrom(1)
        }

        super.onBackPressed()
    }

    @Subscribe
    fun onSubscribeEvent(event: ItemPayload) {
        // The dialog appears only when the commit flow is off and an existing binder is being
        // edited; event types 223 and 224 are handled the same way.
        if (!viewModel.shouldUseCommitFlow()) {
            if (viewModel.isExistingBinder) {
                when (event.type) {
                    223 -> {
                        showActionDeletedDialog()
                    }
                    224 -> {
                        showActionDeletedDialog()
                    }
                }
            }
        }
    }

    private fun close() {
        // For shared signatures no 213 event is posted. The close broadcast and finish always
        // happen.
        if (!viewModel.isSharedSignature) {
            EventBus.getDefault().post(ItemPayload(null, 213))
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("action_close_page_from_content_library"))
        finish()
    }

    private fun closeWithEvent() {
        // Unlike close(), this always posts 213, with this activity as the payload source.
        EventBus.getDefault().post(ItemPayload(this, 213))
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("action_close_page_from_content_library"))
        finish()
    }

    private fun showActionDeletedDialog() {
        // Built with setCancelable(false), so the dialog can't be cancelled by back or an outside
        // tap. The Dismiss button closes it and ends the page through closeWithEvent.
        MaterialAlertDialogBuilder(this)
                .setTitle(R.string.title_action_was_deleted)
                .setMessage(getString(R.string.msg_action_was_deleted, getString(com.belrazo.mepsdk.R.string.E_Sign)))
                .setNegativeButton(R.string.Dismiss) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    closeWithEvent()
                }
                .setCancelable(false)
                .show()
    }

    /**
     * Keeps the toolbar in step with every push and pop after the root fragment.
     */
    override fun onBackStackChanged() {
        refreshToolbar()
    }

    companion object {

        @JvmStatic
        fun newIntent(from: Int, context: Context, realBinderId: String, signatureFileId: String, bundle: Bundle?): Intent {
            val intent = Intent(context, CreateSignActivity::class.java)
            intent.putExtra("arg_from", from)
            intent.putExtra("extra_args_content_library_dst_binder_id", realBinderId)
            intent.putExtra("extra_args_content_library_esign_file_id", signatureFileId)
            bundle?.let { intent.putExtras(it) }
            return intent
        }

        @JvmStatic
        fun newIntentFromTemplate(context: Context, templateBinderId: String, realBinderId: String, templateFileId: String, args: Bundle) : Intent {
            val intent = Intent(context, CreateSignActivity::class.java)
            intent.putExtra("extra_args_content_library_orginal_binder_id", templateBinderId)
            intent.putExtra("extra_args_content_library_dst_binder_id", realBinderId)
            intent.putExtra("extra_args_content_library_esign_file_id", templateFileId)
            intent.putExtras(args)
            return intent
        }
    }
}
