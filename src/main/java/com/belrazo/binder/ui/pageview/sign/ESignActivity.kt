/*
 * Hosts one of four e-signature screens in a single container, picking the fragment from the
 * "arg_type" extra that the companion builders write into the launch intent. The builders also
 * store the launching context in a shared static. The unable-to-save dialog later reads it to
 * decide where to return the user, and onDestroy clears it once the activity is finishing. In edit
 * mode onCreate starts a FileRequestLoader for the edited file. EventBus item events then raise
 * either a deleted dialog or an unable-to-save dialog, and dismissing either one ends the screen.
 */
package com.belrazo.binder.ui.pageview.sign

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import config.AppConfig
import app.esign.SelectSignersFragment
import app.esign.SignatureFileFragment
import app.esign.SignaturePreviewFragment
import app.esign.ViewOnlyPreviewFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.binder.files.FileRequestLoader
import org.parceler.Parcels
import app.payload.ItemPayload
import app.util.AppManager

class ESignActivity : BaseActivity2() {
    /**
     * Created only in edit mode and only on first creation; released in onDestroy.
     */
    private var fileRequestLoader: FileRequestLoader? = null

    /**
     * Both dialogs are built lazily once and then reused, so repeated events never stack two
     * copies on screen.
     */
    private var unableToSaveDialog: AlertDialog? = null
    private var deletedDialog: AlertDialog? = null

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy; it closes
     * this screen when the content-library close action arrives.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("action_close_page_from_content_library".equals(intent.action)) {
                Log.i("ESignActivity", "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY")
                finish()
            }
        }
    }

    companion object {
        /**
         * Shared by every instance: each builder overwrites it with its caller, and onDestroy
         * resets it to null only when the activity is finishing.
         */
        private var contextFrom: Context? = null

        fun setContextFrom(context: Context?) {
            contextFrom = context
        }

        /**
         * Plain launch with no original ids, no extra arguments and edit mode off.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            binderId: String?,
            signatureFile: SignatureFile?,
            type: Int,
        ): Intent {
            return newIntentWithOrg(context, binderId, signatureFile, null, null, type, false, null)
        }

        @JvmStatic
        fun newEditIntent(
            context: Context,
            binderId: String?,
            signatureFile: SignatureFile?,
            type: Int,
            arg: Bundle,
        ): Intent {
            // Caller extras go in first, so binderId, BinderFileVO, arg_type and the edit flag
            // below overwrite any same-named keys in arg.
            setContextFrom(context)
            val intent = Intent(context, ESignActivity::class.java)
            intent.putExtras(arg)
            intent.putExtra("binderId", binderId)
            if (signatureFile != null) {
                // Only the objectId and itemId of the signature file are carried, wrapped with
                // Parceler; onCreate unwraps this when no workflow binder id is present.
                val binderFileVO = BinderFileVO()
                binderFileVO.objectId = signatureFile.objectId
                binderFileVO.itemId = signatureFile.id
                intent.putExtra("BinderFileVO", Parcels.wrap(binderFileVO))
            }
            intent.putExtra("arg_type", type)
            intent.putExtra("e_sign_is_edit", true)
            // Starting an activity from an Application context needs a new task, since there is no
            // calling task to join.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }

        @JvmStatic
        fun newIntentWithOrg(
            context: Context,
            binderId: String?,
            signatureFile: SignatureFile?,
            orgSignatureId: String?,
            orgBinderId: String?,
            type: Int,
            isEdit: Boolean,
            args: Bundle?,
        ): Intent {
            setContextFrom(context)
            val intent = Intent(context, ESignActivity::class.java)
            intent.putExtra("binderId", binderId)
            if (signatureFile != null) {
                val binderFileVO = BinderFileVO()
                binderFileVO.objectId = signatureFile.objectId
                binderFileVO.itemId = signatureFile.id
                intent.putExtra("BinderFileVO", Parcels.wrap(binderFileVO))
            }
            intent.putExtra("edit_org_binder_id", orgBinderId)
            intent.putExtra("edit_org_signature_id", orgSignatureId)
            intent.putExtra("arg_type", type)
            intent.putExtra("e_sign_is_edit", isEdit)

            // Unlike newEditIntent, these extras are merged last, so a key in args replaces the
            // value set above, including e_sign_is_edit.
            args?.let {
                intent.putExtras(it)
            }

            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }

    /**
     * The dialog is not cancelable, so the only way out is Dismiss, which finishes this activity.
     */
    private fun showDeletedDialog() {
        if (deletedDialog == null) {
            deletedDialog =
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.title_action_was_deleted)
                    .setMessage(getString(R.string.msg_action_was_deleted, getString(R.string.E_Sign)))
                    .setCancelable(false)
                    .setNegativeButton(
                        R.string.Dismiss
                    ) { _, _ ->
                        finish()
                    }
                    .create()
        }
        deletedDialog?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    /**
     * The message is chosen only when the dialog is first built, and a later call with other
     * arguments reuses that first message. For example, event 232 calls with (true, true) and gets
     * msg_unable_to_add_step, 225 gets the step-removed text and 226 gets the finish text.
     */
    private fun showUnableToSaveDialog(isStep: Boolean, flowFinish: Boolean? = false) {
        if (unableToSaveDialog == null) {
            val message =
                if (isStep) {
                    if (flowFinish == true) {
                        getString(R.string.msg_unable_to_add_step)
                    } else {
                        getString(R.string.flow_step_removed_message_for_editor, getString(R.string.E_Sign))
                    }
                } else {
                    getString(R.string.The_esign_finish_message_for_editor, getString(R.string.E_Sign))
                }
            // Built on whatever activity AppManager reports as current, which need not be this
            // one.
            unableToSaveDialog =
                MaterialAlertDialogBuilder(AppManager.getInstance().currentActivity())
                    .setTitle(R.string.unable_to_save_changes)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(
                        R.string.Dismiss
                    ) { _, _ ->
                        Log.d("ESignActivity", "onSubscribeEvent: ACTION_FLOW_FINISHED, contextFrom=${contextFrom}")
                        // If the launch came from an Activity that still exists, every activity
                        // except it is popped, returning the user there. Otherwise only this screen closes.
                        val from = contextFrom
                        if (from is Activity && !from.isDestroyed) {
                            AppManager.getInstance().popActivitiesExcept(from)
                        } else {
                            finish()
                        }
                    }
                    .create()
        }
        unableToSaveDialog?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both listeners are registered before the content is set and stay active until onDestroy,
        // so close broadcasts and item events are handled for the whole lifetime of the activity.
        val intentFilter = IntentFilter("action_close_page_from_content_library")
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter)
        EventBus.getDefault().register(this)

        setContentView(R.layout.activity_e_sign_preview)
        // On recreation the fragment manager restores the fragment already added, so this block
        // runs only on first creation; the loader is therefore not started again after recreation.
        if (savedInstanceState == null) {
            // A missing extra defaults to 2, the view-only preview. Any value outside 1 to 4
            // leaves fragment null, and nothing is added.
            val actionType: Int = intent.getIntExtra("arg_type", 2)
            var fragment: BaseFragment? = null
            val intent = intent
            when (actionType) {
                1 -> fragment = SignatureFileFragment.newInstance(intent?.extras)
                2 -> {
                    fragment = ViewOnlyPreviewFragment.newInstance(intent?.extras)
                }
                3 -> {
                    fragment = SignaturePreviewFragment.newInstance(intent?.extras)
                }
                4 -> {
                    // The reopen flag is cleared before the signer-selection screen is created.
                    AppConfig.getInstance().setReopen(false)
                    fragment = SelectSignersFragment.newInstance(getIntent().extras)
                }
            }

            if (getIntent().getBooleanExtra("e_sign_is_edit", false)) {
                // Edit mode has two sources for the file to load: the BinderFileVO written by the
                // builders, or, when workflow_binder_id is set, a SignatureFile built from
                // workflow_binder_id as object id and mock_signature_id as item id.
                if (TextUtils.isEmpty(getIntent().getStringExtra("workflow_binder_id"))) {
                    val binderFileVO =
                        Parcels.unwrap<Any?>(getIntent().getParcelableExtra<Parcelable>("BinderFileVO")) as BinderFileVO?
                    if (binderFileVO != null) {
                        fileRequestLoader = FileRequestLoader()
                        fileRequestLoader?.load(binderFileVO.toSignatureFile())
                    }
                } else {
                    val binderObjectId = getIntent().getStringExtra("workflow_binder_id")
                    val templateItemId = getIntent().getStringExtra("mock_signature_id")
                    val signatureFile = SignatureFile()
                    signatureFile.objectId = binderObjectId
                    signatureFile.id = templateItemId
                    fileRequestLoader = FileRequestLoader()
                    fileRequestLoader?.load(signatureFile)
                }
            }
            if (fragment != null) {
                val sfm = supportFragmentManager
                sfm.beginTransaction().add(R.id.fragment_container, fragment).commit()
                // Runs the add at once, so the fragment is attached before onCreate returns.
                sfm.executePendingTransactions()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver)
        // A dialog that is still showing is dismissed before the activity goes away.
        unableToSaveDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        deletedDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        // A configuration change also destroys the activity but is not finishing, so in that case
        // the launch context is kept for the recreated instance.
        if (isFinishing) {
            setContextFrom(null)
        }
        fileRequestLoader?.release()
    }

    /**
     * EventBus calls this for ItemPayload events only while the activity is registered, between
     * onCreate and onDestroy.
     */
    @Subscribe
    fun onSubscribeEvent(event: ItemPayload) {
        val intent = intent
        // Events are only handled while editing, or when there is no intent at all
        if (intent != null && !intent.getBooleanExtra("e_sign_is_edit", false)) {
            return
        }
        // 223 and 224 both open the deleted dialog, while 225, 226 and 232 open the unable-to-save
        // dialog with different messages; every other type is ignored.
        when (event.type) {
            223, 224 -> showDeletedDialog()

            225 -> showUnableToSaveDialog(true)

            226 -> showUnableToSaveDialog(false)

            232 -> showUnableToSaveDialog(true, true)

            else -> { }
        }
    }
}
