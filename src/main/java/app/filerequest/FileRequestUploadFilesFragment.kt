/*
 * Shows a screen where the user adds files to an existing file-request transaction and submits
 * them as a workflow step. onCreate unwraps the transaction from the arguments. onViewCreated then
 * reads it to build the toolbar, the attachment list, the add-file button and the description, and
 * to start a FileRequestLoader. State lives in an activity-scoped FileRequestViewModel. Submitting
 * calls submitStep, and the stateLiveData observer reacts to each commit outcome by showing
 * progress, finishing the activity or restoring the controls. EventBus events about the same
 * transaction, step or conversation open blocking dialogs that post an ItemPayload of type 222 and
 * finish the activity.
 */
package app.filerequest

import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderTransaction
import app.binder.model.WorkflowStep
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import action.NewActionFragment
import action.CommitStatus
import action.ActionAttachmentAdapter
import app.util.BinderActionUtil
import app.payload.ItemPayload
import app.binder.files.FileRequestLoader
import app.signing.FileInfo
import core.AppContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

/**
 * Relies on the base NewActionFragment for viewModel, menuNext, attachmentsList,
 * attachmentsAdapter, addFileGroup and showOrHideFileSelector, all of which are used here after
 * initViewModel and view inflation.
 */
class FileRequestUploadFilesFragment : NewActionFragment<FileRequestViewModel>() {
    private lateinit var toolbar: Toolbar
    /**
     * Nullable because it exists only between onViewCreated, which creates it, and onDestroyView,
     * which cleans it up.
     */
    private var presenter: FileRequestLoader? = null
    private lateinit var descriptionView: TextView
    private lateinit var actionButton: Button
    /**
     * Set only in onCreate when the "BinderTransactionVO" argument is present; every later read
     * (onViewCreated, dialogs, event matching) throws if that argument was missing.
     */
    lateinit var binderTransaction: BinderTransaction

    /**
     * The visible title comes from the action bar set in onViewCreated, not from this value.
     */
    public override fun getActionTitle(): String {
        return ""
    }

    /**
     * Scoped to the activity, so this fragment gets the same FileRequestViewModel instance as
     * anything else that asks the activity's provider for it.
     */
    override fun createViewModel(): FileRequestViewModel {
        return ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)
    }

    override fun getActionIconRes(): Int {
        return R.drawable.ic_new_file_request
    }

    override val requestFrom: String
        get() = "FILE_REQUEST_ADD_FILE"

    /**
     * Submission is blocked while any file is still uploading. Otherwise the add button is
     * disabled and loaded is cleared before submitStep, and the adapter is refreshed so rows
     * redraw in that state. The FAILED branch of the stateLiveData observer undoes these three
     * changes.
     */
    override fun onNextClicked() {
        if (viewModel.hasUnuploadedFiles()) {
            showUploadingAlert()
        } else {
            actionButton.isEnabled = false
            viewModel.loaded = false
            attachmentsAdapter.notifyDataSetChanged()
            viewModel.submitStep()
        }
    }

    /**
     * Colors the whole Submit label with colorPrimary when enabled or colorOnDisabled when not,
     * falling back to colour 0 if the attribute is missing. menuNext is null until the options
     * menu exists, so calls made before that change nothing.
     */
    override fun updateNextMenu(enabled: Boolean) {
        Log.d(
            TAG,
            "updateNextMenu: enabled=$enabled"
        )
        val title =
            SpannableString(AppContext.getString(R.string.Submit))
        val color = if (enabled) {
            MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)
        } else {
            MaterialColors.getColor(
                requireContext(), R.attr.colorOnDisabled, 0
            )
        }
        title.setSpan(ForegroundColorSpan(color), 0, title.length, 0)
        menuNext?.setEnabled(enabled)
        menuNext?.title = title
    }

    override fun updateNextState() {

        // Submit is enabled only when at least one file has been uploaded; a null or empty map
        // disables it.
        val uploadFileMap = viewModel.uploadedFiles
        updateNextMenu(uploadFileMap != null && uploadFileMap.isNotEmpty())
    }

    override fun onAttachmentRemove(fileInfo: FileInfo) {
        // Looks the file up by the FileInfo id; the !! throws if uploadedFiles is null, and a
        // missing id gives null so nothing happens.
        val file = viewModel.uploadedFiles!![fileInfo.getId()] as BinderFile?
        file?.let {
            // A fresh Binder2 carrying only the file's object id is enough for the navigator call
            // below.
            val binder = Binder2()
            binder.setObjectId(it.getObjectId())
            BinderNavigator.navigateToMandatoryReadAttachment(
                activity,
                binder,
                viewModel.currentTransaction,
                file,
                null,
                true,
                true,
                false,
                false,
                true
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (requireArguments().containsKey(
                "BinderTransactionVO"
            )
        ) {
            // The argument is a Parceler wrapper, so it is unwrapped to a BinderTransactionVO and
            // converted before use.
            val parcel = requireArguments().getParcelable<Parcelable>(
                "BinderTransactionVO"
            )
            binderTransaction =
                Parcels.unwrap<BinderTransactionVO>(parcel).toBinderTransaction()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The base class creates menuNext; the label is set here and then recoloured and enabled
        // or disabled by updateNextState.
        menuNext?.setTitle(getString(R.string.Submit))
        updateNextState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_transaction_file_request_upload_files,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so each view lifetime registers exactly
        // once; the loader is cleaned up with the view that created it.
        EventBus.getDefault().unregister(this)
        if (presenter != null) {
            presenter!!.cleanup()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation closes the whole host activity rather than popping this fragment; super is
        // still called.
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun onSubscribeEvent(payload: ItemPayload) {
        // Each branch casts tag to the type that event carries and reacts only when it equals this
        // fragment's step or transaction. A tag of another type makes the cast throw.
        when (payload.type) {
            // workflow step removed
            224 -> {
                val workflowStep = payload.tag as WorkflowStep
                if (workflowStep == binderTransaction.getWorkflowStep()) {
                    showStepRemovedDialog()
                }
            }

            // transaction type deleted
            223 -> {
                val trans = payload.tag as BinderTransaction
                if (trans == binderTransaction) {
                    showTypeDeletedDialog()
                }
            }

            // flow conversation canceled
            227 -> {
                val conversation = payload.tag as BinderTransaction
                if (conversation == binderTransaction) {
                    showConversationCanceledDialog()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar
        val hostActivity = activity as AppCompatActivity?
        if (hostActivity != null) {
            hostActivity.setSupportActionBar(toolbar)
            val actionBar = hostActivity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.title = getString(R.string.Upload_Files)
                // The options menu is requested only when the host supplies an action bar, so
                // without one no Submit item appears.
                setHasOptionsMenu(true)
            }
        }
        // greenrobot EventBus throws if the same subscriber registers twice, so this must stay
        // matched by the unregister in onDestroyView.
        EventBus.getDefault().register(this)
        // Must run before any viewModel access; currentTransaction is then set before the adapter
        // and loadAttachments read the view model.
        initViewModel()
        viewModel.currentTransaction = binderTransaction
        descriptionView = view.findViewById(R.id.tv_description)
        actionButton = view.findViewById(R.id.tv_add_file)
        attachmentsList = view.findViewById(R.id.rv_attachments)
        attachmentsList.setLayoutManager(LinearLayoutManager(requireContext()))
        attachmentsAdapter =
            ActionAttachmentAdapter(requireContext(), viewModel, true, this)
        attachmentsList.setAdapter(attachmentsAdapter)
        addFileGroup = view.findViewById(R.id.add_file_group)
        // The selector starts hidden; both the close button and the add button toggle it through
        // showOrHideFileSelector.
        addFileGroup.setVisibility(View.GONE)
        view.findViewById<ImageButton>(R.id.btn_close_add_file)
            .setOnClickListener { v: View? -> showOrHideFileSelector() }
        // Checks run in order. If the file limit is reached, an alert is shown. If the temp binder
        // has no object id yet, a network error dialog is shown whose retry calls
        // createTempConversation. Only when both checks pass does the selector toggle.
        actionButton.setOnClickListener { view: View? ->
            if (viewModel.isFileLimitReached()) {
                showMaxFilesAlert()
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(
                    viewModel.tempBinder.getObjectId()
                )
            ) {
                Log.w(
                    TAG,
                    "onViewCreated: temp binder is not ready!"
                )
                UiUtils.showNetworkErrorDialog(
                    hostActivity!!,
                    false,
                    { dialog: DialogInterface?, which: Int -> viewModel.createTempConversation() },
                    null
                )
                return@setOnClickListener
            }
            showOrHideFileSelector()
        }
        // Hidden when the subtitle is null or empty, e.g. a transaction without a subtitle shows
        // no description line.
        descriptionView.visibility =
            if (TextUtils.isEmpty(binderTransaction.getSubTitle())) View.GONE else View.VISIBLE
        descriptionView.text = binderTransaction.getSubTitle()
        viewModel.loadAttachments()
        // Observed with the view lifecycle owner, so the observer goes away with the view.
        // COMMITTING puts a spinner in the Submit item, COMMITTED closes the activity, FAILED
        // restores what onNextClicked disabled, and other states are ignored.
        viewModel.stateLiveData.observe(getViewLifecycleOwner()) { status: CommitStatus? ->
            when (status) {
                CommitStatus.COMMITTING -> menuNext?.setActionView(R.layout.toolbar_item_progress)

                CommitStatus.COMMITTED -> requireActivity().finish()
                CommitStatus.FAILED -> {
                    menuNext?.actionView = null
                    actionButton.isEnabled = true
                    viewModel.loaded = true
                    attachmentsAdapter.notifyDataSetChanged()
                }

                CommitStatus.FLOW_STEP_INVALID_STATUS -> showTransactionDialog()
                else -> {}
            }
        }
        // One loader per view; it is kept in presenter so onDestroyView can clean it up.
        val presenter1 = FileRequestLoader()
        this.presenter = presenter1
        presenter1.load(binderTransaction)
    }

    private fun showTransactionDialog() {
        // The second argument is true when the transaction belongs to a workflow step; confirming
        // posts an ItemPayload of type 222 before closing the activity.
        BinderActionUtil.showActionContentUpdatedAlert(
            requireContext(),
            binderTransaction.getWorkflowStep() != null,
            getString(R.string.File_Request)
        ) { dialog: DialogInterface, which: Int ->
            EventBus.getDefault().post(ItemPayload(222))
            requireActivity().finish()
        }
    }

    private fun showStepRemovedDialog() {
        // Not cancelable, so the only way out is Dismiss, which posts an ItemPayload of type 222
        // and then finishes the activity; the two dialogs below follow the same pattern.
        MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(getString(R.string.Current_step_was_removed))
                .setMessage(R.string.step_remove_message)
                .setCancelable(false).setPositiveButton(
                    R.string.Dismiss
                ) { dialog: DialogInterface?, which: Int ->
                    EventBus.getDefault().post(ItemPayload(222))
                    requireActivity().finish()
                }
            show()
        }
    }

    private fun showTypeDeletedDialog() {
        MaterialAlertDialogBuilder(requireContext()).apply {
            // The title string is formatted with the File_Request label as its argument.
            setTitle(
                getString(
                    R.string.Current_type_was_deleted,
                    getString(R.string.File_Request)
                )
            )
                .setMessage(R.string.Current_type_was_deleted_msg)
                .setCancelable(false).setPositiveButton(
                    R.string.Dismiss
                ) { dialog: DialogInterface?, which: Int ->
                    EventBus.getDefault().post(ItemPayload(222))
                    requireActivity().finish()
                }
            show()
        }
    }

    private fun showConversationCanceledDialog() {
        MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(
                R.string.Flow_conversation_canceled
            ).setMessage(R.string.Flow_conversation_canceled_msg)
                .setCancelable(false).setPositiveButton(
                    R.string.Dismiss
                ) { dialog: DialogInterface?, which: Int ->
                    EventBus.getDefault().post(ItemPayload(222))
                    requireActivity().finish()
                }
            show()
        }
    }


    companion object {
        private const val TAG = "FileRequestUploadFilesFragment"
    }
}
