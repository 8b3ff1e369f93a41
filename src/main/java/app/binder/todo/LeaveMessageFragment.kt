/*
 * Runs a form where the signed-in user enters a topic, name, email and description, attaches
 * files, and submits them with a channel id through the presenter. Name and email are prefilled
 * from the session user. Every text change re-checks the form and recolors and enables the send
 * menu item. Attachments arrive through SrShareFileHelper callbacks and collect in
 * AttachmentAdapter, whose files go into the submission. While a submission runs, the send item
 * shows a progress view and the form is disabled; presenter callbacks then restore it and either
 * finish the activity or show a file or error dialog.
 */
package app.binder.todo

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.board.SessionManager
import app.callback.SessionManager2
import app.media.MediaProcessTask
import app.media.MediaProcessTask.VideoInfo
import app.payload.ItemPayload
import app.signing.FileInfo
import app.sr.SrShareFileHelper
import app.util.UrlUtils
import app.util.UserNameUtil
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.util.FileSizeFormatter
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import livechat.MEPClientDelegate
import galdaza.MeetFeatureConfig
import core.AppContext
import todo.Assignee

/**
 * Serves as the presenter's AcknowledgeView and as the listener and callback for the share helper,
 * the text watcher for all four fields and the click listener.
 */
internal class LeaveMessageFragment : PresenterFragment<AcknowledgeView>(), SrShareFileHelper.SrShareFileListener,
    SrShareFileHelper.SrShareFileCallback, TextWatcher, View.OnClickListener, AttachmentListView {
    /**
     * Read from the "channelId" argument in onCreate, 0 when absent, and passed unchanged with
     * every submission.
     */
    private var channelId: Long = 0
    lateinit var toolbar: Toolbar
    lateinit var sendItem: MenuItem
    private lateinit var topicLayout: TextInputLayout
    lateinit var nameLayout: TextInputLayout
    private lateinit var emailLayout: TextInputLayout
    lateinit var descriptionLayout: TextInputLayout
    lateinit var topicEdit: TextInputEditText
    lateinit var nameEdit: TextInputEditText
    private lateinit var emailEdit: TextInputEditText
    lateinit var descriptionEdit: TextInputEditText
    lateinit var closeLayout: ConstraintLayout
    private lateinit var closeButton: ImageView
    private lateinit var addFileLayout: LinearLayout
    lateinit var addAttachmentButton: MaterialButton
    lateinit var shareHelper: SrShareFileHelper
    lateinit var attachmentList: RecyclerView
    lateinit var adapter: AttachmentAdapter
    lateinit var me: UserBase

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.leave_message_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        setupToolbar()
        // Must be set before the name and email prefill below reads it.
        me = SessionManager2.getInstance().currentUser
        // topic
        topicLayout = view.findViewById(R.id.ti_message_topic)
        // name
        nameLayout = view.findViewById(R.id.ti_message_name)
        // email
        emailLayout = view.findViewById(R.id.ti_message_email)
        // description
        descriptionLayout = view.findViewById(R.id.ti_message_desc)

        // topic
        topicEdit = view.findViewById(R.id.et_message_topic)
        topicEdit.setOnClickListener(this)
        // Registering the fragment as TextWatcher on each field means any edit reruns isFormValid
        // through afterTextChanged.
        topicEdit.addTextChangedListener(this)
        topicEdit.setOnClickListener(this)
        // name
        nameEdit = view.findViewById(R.id.et_message_name)
        nameEdit.setOnClickListener(this)
        nameEdit.addTextChangedListener(this)
        // Setting text after the watcher is attached fires afterTextChanged, possibly before the
        // menu exists, which is why updateSendButton checks sendItem first.
        nameEdit.setText(UserNameUtil.getNameOrEmail(me))
        // email
        emailEdit = view.findViewById(R.id.et_message_email)
        emailEdit.setOnClickListener(this)
        emailEdit.addTextChangedListener(this)
        // Falls back to displayEmail when email is null or empty.
        val email = if (TextUtils.isEmpty(me.email)) me.displayEmail else me.email
        emailEdit.setText(email)
        // description
        descriptionEdit = view.findViewById(R.id.et_message_desc)
        descriptionEdit.setOnClickListener(this)
        descriptionEdit.addTextChangedListener(this)

        addFileLayout = view.findViewById(R.id.layout_chat_buttons)
        closeButton = view.findViewById(R.id.message_close_add_file)
        closeButton.setOnClickListener(this)
        closeLayout = view.findViewById(R.id.close_layout)
        // add attachments
        addAttachmentButton = view.findViewById(R.id.message_add_attachment_button)
        // The attach button is shown only when both the session setting and the feature config
        // allow adding files; otherwise it is gone.
        if (SessionManager.getInstance().sessionInfo.settings.isAllowed && MeetFeatureConfig.canAddFileOverall()) {
            addAttachmentButton.visibility = View.VISIBLE
        } else {
            addAttachmentButton.visibility = View.GONE
        }
        addAttachmentButton.setOnClickListener(this)
        attachmentList = view.findViewById(R.id.message_attachment_recyclerview)
        attachmentList.setLayoutManager(LinearLayoutManager(context))
        adapter = AttachmentAdapter()
        attachmentList.setAdapter(adapter)
        // Needs shareHelper, which onCreate builds, and reattaches any file selector kept in the
        // child fragment manager.
        shareHelper.restoreFileSelector(childFragmentManager)
        // Attached last so presenter callbacks find every view already bound.
        presenter.attachView(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow enabled in setupToolbar arrives as android.R.id.home and closes the
        // activity.
        if (id == android.R.id.home) {
            activity?.finish()

            return true
        } else if (id == R.id.menu_leave_message_send) {
            // Swaps the send title for a progress view and locks the form until a presenter
            // callback calls resetSendState; field text is sent untrimmed.
            sendItem.setActionView(R.layout.toolbar_item_progress)
            setFormEnabled(false)
            val topic = topicEdit.text.toString()
            val name = nameEdit.text.toString()
            val email = emailEdit.text.toString()
            val description = descriptionEdit.text.toString()
            presenter.submitAcknowledgement(
                topic,
                name,
                email,
                description,
                adapter.getFiles(),
                this.channelId
            )
        }
        // After a send the call still falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Used as the Retry action of the error dialog; it rereads the current field values and
     * attachments, so edits made in between are included.
     */
    private fun sendLeaveMessage(dialog: DialogInterface, which: Int) {
        sendItem.setActionView(R.layout.toolbar_item_progress)
        setFormEnabled(false)
        val topic = topicEdit.text.toString()
        val name = nameEdit.text.toString()
        val email = emailEdit.text.toString()
        val description = descriptionEdit.text.toString()
        presenter.submitAcknowledgement(
            topic,
            name,
            email,
            description,
            adapter.getFiles(),
            this.channelId
        )
    }

    override fun showFileError(error: Int, errMsg: String) {
        resetSendState()
        UiUtils.showFileErrorDialog(context, error, errMsg)
    }

    /**
     * Success path: the `as` cast throws if the client delegate is not a MEPClientDelegate. An
     * action listener, when present, receives the Assignee before the payload is posted and the
     * activity closes.
     */
    override fun showAssignee(data: Assignee) {
        val clientDelegate = MepClient.getClientDelegate() as MEPClientDelegate
        val actionListener = clientDelegate.getLiveChatActionListener()
        if (actionListener != null) {
            Log.d("LeaveMessageFragment", "showLeaveMessageSuccess: callback to third-party app, payload={}", data)
            actionListener.onAction(null, data)
        }
        // notify subscribers that a leave message was sent
        val payload = ItemPayload(214)
        EventBus.getDefault().post(payload)
        activity?.finish()
    }

    /**
     * Removing the action view brings the colored title back, and the form is re-enabled.
     */
    private fun resetSendState() {
        sendItem.actionView = null
        setFormEnabled(true)
    }

    private fun updateSendButton(enable: Boolean) {
        // afterTextChanged can run before onCreateOptionsMenu assigns sendItem, so the update is
        // skipped until then.
        if (this::sendItem.isInitialized) {
            val sendTitle = SpannableString(AppContext.getString(R.string.Send))
            // Colors come from theme attributes, with 0 as the fallback when the attribute cannot
            // be resolved.
            val color = if (enable)
                MaterialColors.getColor(
                    requireContext(),
                    R.attr.colorPrimary,
                    0
                )
            else
                MaterialColors.getColor(
                    requireContext(),
                    R.attr.colorOnDisabled,
                    0
                )

            // The span covers the whole title, from 0 to its length.
            sendTitle.setSpan(ForegroundColorSpan(color), 0, sendTitle.length, 0)
            sendItem.isEnabled = enable
            sendItem.title = sendTitle
        }
    }

    private fun setFormEnabled(isEnable: Boolean) {
        this.topicLayout.isEnabled = isEnable
        this.nameLayout.isEnabled = isEnable
        this.emailLayout.isEnabled = isEnable
        this.descriptionLayout.isEnabled = isEnable
        this.addAttachmentButton.isEnabled = isEnable
        // Clearing the adapter's deletable flag during a send keeps the list matching what was
        // submitted; the list is dimmed to half opacity.
        this.adapter.deletable = isEnable
        if (isEnable) {
            attachmentList.setAlpha(1.0f)
        } else {
            attachmentList.setAlpha(0.5f)
        }
    }

    /**
     * networkError selects the title and message pair; Retry runs the given listener and Dismiss
     * only closes the dialog.
     */
    private fun showErrorDialog(listener: DialogInterface.OnClickListener, networkError: Boolean) {
        val title: String =
            if (networkError) AppContext.getString(R.string.No_Internet_Connection) else AppContext.getString(
                R.string.Something_went_wrong
            )
        val message: String = if (networkError) AppContext.getString(
            R.string.Please_try_again_once_you_have_a_network_connection
        ) else AppContext.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        // context!! throws if the fragment is no longer attached.
        val builder: ColoredAlertDialogBuilder = ColoredAlertDialogBuilder(
            (context)!!
        )
        builder.setTitle(title).setMessage(message)
            .setNegativeButton(R.string.Dismiss, null)
            .setPositiveButton(R.string.Retry, listener)
        builder.show()
    }

    /**
     * Runs before onViewCreated, so shareHelper and presenter exist when the view code uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val args = requireArguments()
        this.channelId = args.getLong("channelId", 0)
        shareHelper = SrShareFileHelper(this, mPermissionHelper, this, this)
        shareHelper.setBinderId(null)
        // Created here with null data, attached in onViewCreated and cleaned up in onDestroyView.
        presenter = TodoCreatePresenter()
        presenter.setData(null)
    }

    /**
     * Hides both bars together when the selector dialog closes, undoing onDialogShown.
     */
    override fun onDialogDismissed() {
        addFileLayout.visibility = View.GONE
        closeLayout.visibility = View.GONE
    }

    /**
     * Restores the form and shows the file-type alert; the dismiss handler does nothing.
     */
    override fun showEmpty() {
        resetSendState()
        MXAlertDialog.showAlert(
            context, getString(R.string.file_type_not_allowed)
        ) { this.onFileTypeDialogDismissed() }
    }

    override fun dismiss() {
        resetSendState()
        // The limit comes from the settings store's maxFileSize, run through FileSizeFormatter for
        // display.
        val maxFileSize = FileSizeFormatter.format(MeetFeatureConfig.getSettingsStore().maxFileSize)
        MXAlertDialog.showAlert(
            context, getString(R.string.file_size_not_allowed, maxFileSize)
        ) { this.onFileSizeDialogDismissed() }
    }

    private fun onFileSizeDialogDismissed() {
    }

    private fun onFileTypeDialogDismissed() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled or failed picks are ignored, so only RESULT_OK reaches the share helper.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // let the share file helper handle the picker result
        shareHelper.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * The error flag picks the no-connection or the generic dialog, and its Retry runs
     * sendLeaveMessage.
     */
    override fun setForceReading(error: Boolean) {
        resetSendState()
        showErrorDialog({ dialog, which: Int -> sendLeaveMessage(dialog, which) }, error)
    }

    override fun onPhotoItemsPicked(mediaList: MutableList<MediaProcessTask.MediaItem>?) {
        val fileInfoList: MutableList<FileInfo> = ArrayList()
        // mediaList!! throws on null; items with an empty path are skipped, so three items with
        // one blank path add two files in one addFiles call.
        for (bitmapInfo in mediaList!!) {
            if (!TextUtils.isEmpty(bitmapInfo.path)) {
                fileInfoList.add(FileInfo.fromPath(bitmapInfo.path))
            }
        }
        adapter.addFiles(fileInfoList)
    }

    override fun onVideoPicked(videoInfo: VideoInfo?) {
        // A null videoInfo passes a null uri to FileInfo.fromUri.
        val fileInfo = FileInfo.fromUri(context, videoInfo?.uri)
        adapter.addFile(fileInfo)
    }

    override fun onDialogShown() {
        addFileLayout.visibility = View.VISIBLE
        closeLayout.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_leave_message_sent, menu)
        sendItem = menu.findItem(R.id.menu_leave_message_send)
        // Sets the send item's starting state from the current field contents as soon as the menu
        // exists.
        val isEnable = isFormValid
        updateSendButton(isEnable)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val paths = ArrayList<String?>()
        // Each attachment is stored by path if it has one, otherwise by uri string; entries with
        // neither are left out of "paths".
        for (info in adapter.getFiles()) {
            if (info.path != null) {
                paths.add(info.path)
            } else if (info.uri != null) {
                paths.add(info.uri.toString())
            }
        }
        outState.putStringArrayList("paths", paths)
    }

    override fun onBindersSelected(binder: BinderFolder?, binderIds: MutableList<String?>?) {
        val fileInfoList: MutableList<FileInfo> = ArrayList()
        // binderIds!! throws on null; each non-empty id becomes a FileInfo through fromPath.
        for (binderId in binderIds!!) {
            if (!TextUtils.isEmpty(binderId)) {
                fileInfoList.add(FileInfo.fromPath(binderId))
            }
        }
        adapter.addFiles(fileInfoList)
    }

    override fun onDocumentsPicked(
        binder: BinderFolder?,
        documentIds: MutableList<Uri>?,
        fromComposeBar: Boolean
    ) {
        val fileInfoList: MutableList<FileInfo> = ArrayList()
        // Every picked uri is converted without filtering, and the whole list is added at once.
        for (docId in documentIds!!) {
            fileInfoList.add(FileInfo.fromUri(context, docId))
        }
        adapter.addFiles(fileInfoList)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the helper's construction in onCreate.
        shareHelper.release()
    }

    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.message_add_attachment_button) {
            // show pick file chooser dialog
            DimenUtil.hideKeyboard(activity)
            shareHelper.showFileSelector(childFragmentManager, null, "LEAVE_MESSAGE")
            // closeLayout follows whatever visibility addFileLayout has at the moment of the
            // click.
            closeLayout.visibility =
                if (addFileLayout.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        } else if (id == R.id.message_close_add_file ||
            id == R.id.et_message_topic ||
            id == R.id.et_message_name ||
            id == R.id.et_message_email ||
            id == R.id.et_message_desc
        ) {
            // Tapping the close button or any of the four fields dismisses the file selector and
            // hides closeLayout.
            shareHelper.dismissFileSelector()
            closeLayout.visibility = View.GONE
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Runs for all four fields, since each registered this watcher.
     */
    override fun afterTextChanged(s: Editable?) {
        val isEnable = this.isFormValid
        updateSendButton(isEnable)
    }

    /**
     * hideProgress, hideLoading and showLoading all end the sending state in the same way.
     */
    override fun hideProgress() {
        resetSendState()
    }

    override fun hideLoading() {
        resetSendState()
    }

    override fun showLoading() {
        resetSendState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with presenter.attachView in onViewCreated.
        presenter.cleanup()
    }

    private val isFormValid: Boolean
        get() = (!TextUtils.isEmpty(topicEdit.text?.trim())
                && !TextUtils.isEmpty(nameEdit.text?.trim())
                && !TextUtils.isEmpty(emailEdit.text?.trim())
                && UrlUtils.isEmail(emailEdit.text?.trim()
            .toString())
                && !TextUtils.isEmpty(descriptionEdit.text?.trim()))

    /**
     * Skipped when no activity is attached; otherwise the activity is cast to AppCompatActivity,
     * and actionBar!! throws if no support action bar results.
     */
    private fun setupToolbar() {
        if (this.activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            val actionBar = (activity as AppCompatActivity).supportActionBar
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }
}
