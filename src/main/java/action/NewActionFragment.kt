/*
 * Builds the shared screen for composing a new action: a title, a description, a due date and a
 * list of file attachments, with a Next menu item that pushes the assignee step. Abstract
 * subclasses supply the label, icon, request source and view model, and onViewCreated wires the
 * views and then starts the view model and its observers through initViewModel. Attachments come
 * from a file-import panel whose entries fan out to pickers, the camera, document scanning, a URL
 * dialog and other screens. Results return through a result launcher or onActivityResult and go to
 * view model upload calls, and LiveData observers then refresh the adapter, alerts and the Next
 * state. The draft in the view model holds the form data, which syncActionData copies in before
 * moving on.
 */
package action

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import core.AppContext
import app.addfile.AppListFragment
import app.addfile.FileImportFragment
import app.calendar.DatePickerDialog
import app.deeplink.DateTimeUtil
import app.forward.SelectBinderFragment
import app.media.MediaProcessTask.MediaItem
import app.media.MediaProcessTask.VideoInfo
import app.signing.FileInfo
import app.util.CameraIntents
import app.util.DateTimeUtils
import app.util.FileChooser
import app.util.FragmentUtils
import app.util.ImagePickHelper
import app.util.UrlUtils
import acknowledge.AdditionalOptionsFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.util.FileSizeFormatter
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import contentlibrary.ContentLibraryListFragment
import galdaza.MeetFeatureConfig
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Base fragment for the new-action form, parameterised by its view model type. It is itself the
 * text watcher for both input fields, the listener for file-import entries and the attachment
 * listener given to the adapter.
 */
@Suppress("FragmentConstructor")
abstract class NewActionFragment<T : ActionViewModel> : BaseFragment(), FileImportFragment.FileImportListener, TextWatcher, AttachmentListener {
    /**
     * Set only in onCreateOptionsMenu. Subclasses may read it but cannot replace it, and it stays
     * null until the options menu has been created.
     */
    protected var menuNext: MenuItem? = null
        private set
    private var titleField: TextInputEditText? = null
    private var descriptionField: TextInputEditText? = null
    private lateinit var dueDateField: TextInputEditText
    private lateinit var lableView: TextView
    private lateinit var actionIconView: ImageView
    protected lateinit var attachmentsAdapter: ActionAttachmentAdapter
    /**
     * Replaced on every onViewCreated by initViewModel, so any reference to it held elsewhere must
     * be refreshed after a view is recreated, as onViewCreated does for the assignees fragment.
     */
    lateinit var viewModel: T
    protected lateinit var additionalOptions: MaterialButton
    /**
     * The child fragment shown inside add_file_container. showOrHideFileSelector looks it up again
     * each time, so this field only caches the latest lookup.
     */
    private var addFileFragment: FileImportFragment? = null
    lateinit var attachmentsList: RecyclerView
    protected lateinit var addFileGroup: Group
    lateinit var addFileButton: Button
    /**
     * One instance per fragment, reused across view recreations. initViewModel resets its object
     * id from the arguments and hands it to each new view model.
     */
    private val targetBinder = Binder2()
    /**
     * Text shown in the label at the top of the form.
     */
    abstract fun getActionTitle(): String?
    @DrawableRes
    abstract fun getActionIconRes(): Int
    /**
     * Placed under "REQUEST_FROM" in the bundles passed to the file-import panel and the content
     * library.
     */
    abstract val requestFrom: String?
    abstract fun createViewModel(): T
    /**
     * Must run after the view exists, because the observers are bound to viewLifecycleOwner and
     * are removed with the view. The temp conversation is requested before any attachment work
     * because onAddFileClicked refuses to open the file panel while tempBinder has no binder id.
     * The target binder id comes from the "dest_binder_id" argument and is an empty string when
     * that argument is absent.
     */
    protected fun initViewModel() {
        Log.d(TAG, "initViewModel: ")
        viewModel = createViewModel()
        viewModel.createTempConversation()
        targetBinder.setObjectId(destBinderId)
        viewModel.targetBinder = targetBinder
        viewModel.alertLiveData.observe(viewLifecycleOwner) { alertType: FileAlertType? -> onAlertTypeChanged(alertType) }
        viewModel.fileErrorLiveData.observe(viewLifecycleOwner) { error: CodedError? -> onStatusChanged(error) }
        viewModel.tooManyFilesLiveData.observe(viewLifecycleOwner) { state: FileLimitState? -> onFileLimitState(state) }
        viewModel.fileAddedLiveData.observe(viewLifecycleOwner) { fileInfo: FileInfo? -> onLocalFileAdded(fileInfo) }
        viewModel.fileUploadedLiveData.observe(viewLifecycleOwner) { fileInfo: FileInfo? -> onFilesChanged(fileInfo) }
        viewModel.fileRemovedLiveData.observe(viewLifecycleOwner) { fileInfo: FileInfo? -> onLocalFileRemoved(fileInfo) }
        viewModel.loadStateLiveData.observe(viewLifecycleOwner) { state: RequestState? -> onUploadStateChanged(state) }
        viewModel.expiryDateLiveData.observe(viewLifecycleOwner) { aLong: Long? -> onCustomDueDateChanged(aLong) }
    }

    /**
     * Shown when the view model reports the file limit reached before the panel opens. The message
     * string is formatted with 50 as both of its arguments.
     */
    protected fun showMaxFilesAlert() {
        Log.d(TAG, "showMaxFilesLimitAlert: ")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.attachment_limit_reached)
        builder.setMessage(getString(R.string.already_attached_the_maximum_number_of_files, 50, 50))
        builder.setNegativeButton(R.string.Dismiss, null).show()
    }

    /**
     * Toggles the file-import panel. The group is made visible first. Then, if a panel fragment
     * exists and is visible, it is dismissed and the group hidden again. If none exists, a new one
     * is created with this fragment as listener and added with the request source. Otherwise the
     * existing hidden one is shown again. Calling it twice in a row therefore opens and then
     * closes the panel.
     */
    protected fun showOrHideFileSelector() {
        Log.d(TAG, "showOrHideFileSelector: ")
        addFileGroup.setVisibility(View.VISIBLE)
        addFileFragment = FragmentUtils.findFragmentById(childFragmentManager,
                R.id.add_file_container) as? FileImportFragment
        if (addFileFragment != null && addFileFragment!!.isVisible) {
            addFileFragment!!.dismiss()
            addFileGroup.visibility = View.GONE
        } else if (addFileFragment == null) {
            addFileFragment = FileImportFragment.newInstance(this, "", false)
            val args = addFileFragment!!.arguments
            args!!.putString("REQUEST_FROM", requestFrom)
            FragmentUtils.addFragmentToContainerWithArgs(childFragmentManager, addFileFragment, args,
                    R.id.add_file_container)
        } else {
            addFileFragment!!.show(childFragmentManager, null)
        }
    }

    /**
     * Blocks onNextClicked while the view model still has files that are not uploaded. The user
     * can only dismiss it and retry later.
     */
    protected fun showUploadingAlert() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.attachments_uploading)
        builder.setMessage(R.string.wait_for_your_attachments_to_finish_uploading)
        builder.setNegativeButton(R.string.Dismiss, null).show()
    }

    /**
     * Enables or disables Next and recolours its title to match, using colorPrimary when enabled
     * and colorOnDisabled when disabled, with 0 as the fallback colour. While menuNext is still
     * null the span is built but nothing is applied.
     */
    open fun updateNextMenu(enabled: Boolean) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled")
        val ss = SpannableString(getString(R.string.Next))
        ss.setSpan(ForegroundColorSpan(if (enabled) MaterialColors.getColor(requireContext(),
                R.attr.colorPrimary, 0) else MaterialColors.getColor(requireContext(),
                R.attr.colorOnDisabled, 0)), 0, ss.length, 0)
        menuNext?.isEnabled = enabled
        menuNext?.title = ss
    }

    /**
     * Opens the image picker through FileChooser with a fixed code of 12 and multiple selection.
     * The permission request code passed in is not forwarded.
     */
    private fun requestPickPhotos(requestCode: Int) {
        FileChooser.openImagePicker(this, 12, true)
    }

    override fun afterTextChanged(s: Editable?) {}
    override fun setDoneEnabled(enabled: Boolean) {}

    /**
     * Check the text field status directly
     */
    open fun updateNextState() {
        val text = titleField?.text?.trim()
        if (TextUtils.isEmpty(text)) updateNextMenu(false) else updateNextMenu(true)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * Both the title and the description fields use this watcher, so typing in either one
     * re-evaluates Next, though only the title decides it.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateNextState()
    }

    /**
     * Same trimmed-title test as updateNextState, exposed so callers can check it without changing
     * the menu.
     */
    val isTitleEmpty: Boolean
        get() {
            val text = titleField?.text?.trim()
            return TextUtils.isEmpty(text)
        }

    /**
     * Copies the current field text into the draft. A null field becomes the string "null",
     * because toString is called on a nullable value.
     */
    open fun syncActionData() {
        viewModel.draft.title = titleField?.text.toString()
        viewModel.draft.description = descriptionField?.text.toString()
    }

    /**
     * Dispatches a file-import panel entry by its id. Every id except 500 first toggles the panel
     * through showOrHideFileSelector before launching its source. Id 500 leaves the panel as it is
     * and opens the file picker activity with the given bundle. An id not listed does nothing
     * beyond the toggle.
     */
    override fun onActionSelected(listener: View.OnClickListener?, id: Int, view: View?, bundle: Bundle?) {
        Log.d(TAG, "onFileEntryClick: id=$id")
        if (id != 500) {
            showOrHideFileSelector()
        }
        when (id) {
            40 -> openLocalStorage()
            320 -> takePhoto2()
            300 -> pickPhotos()
            330 -> takeVideo2()
            310 -> pickVideos2()
            8 -> openContentLibrary()
            9 -> selectBinder()
            370 -> showWebsiteUrlDialog(null)
            11 -> scanDoc()
            500 -> openFilePickerActivity(bundle)
        }
    }

    /**
     * Handle file entry click event
     *
     * @param fileInfo File info
     */
    override fun onAttachmentRemove(fileInfo: FileInfo) {
        // Looks up the uploaded file by the attachment's uuid in uploadedFiles. If there is no
        // match, null is handed to openAttachment.
        val binderFile = viewModel.uploadedFiles[fileInfo.getUuid()] as BinderFile?
        // Open document when click the file entry
        FileViewHolder.openAttachment(requireContext(), binderFile)
    }

    /**
     * Requires Lollipop or later and otherwise returns silently. The scanner starts only after the
     * permission helper grants access and calls back with the request code.
     */
    private fun scanDoc() {
        Log.d(TAG, "scanDoc()")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        mPermissionHelper.requestPermission(requireActivity(), 20290) { requestCode ->
            launchDocScan(requestCode)
        }
    }

    /**
     * The picker opens from the permission callback, not straight away.
     */
    private fun pickPhotos() {
        Log.d(TAG, "pickPhotos: ")
        mPermissionHelper.requestPermission(requireActivity(), 20151) { requestCode: Int -> requestPickPhotos(requestCode) }
    }

    private fun openLocalStorage() {
        Log.d(TAG, "openLocalStorage: ")
        mPermissionHelper.requestPermission(requireActivity(), 20150) { requestCode: Int -> launchLocalStorage(requestCode) }
    }

    private fun takePhoto2() {
        Log.d(TAG, "takePhoto: ")
        mPermissionHelper.requestPermission(requireActivity(), 20170) { requestCode: Int -> launchCamera(requestCode) }
    }

    private fun pickVideos2() {
        Log.d(TAG, "pickVideos: ")
        mPermissionHelper.requestPermission(requireActivity(), 20152) { requestCode: Int -> launchVideoPicker(requestCode) }
    }

    /**
     * The permission callback can run after the fragment has lost its activity, so this returns
     * with a warning instead of launching. The video picker is opened with code 5 and single
     * selection.
     */
    private fun launchVideoPicker(requestCode: Int) {
        if (getAttachedActivity() == null) {
            Log.w(TAG, "pickVideos: original fragment is destroyed!!")
            return
        }
        Log.d(TAG, "pickVideos()")
        FileChooser.openVideoPicker(this, 5, false)
    }

    private fun takeVideo2() {
        Log.d(TAG, "takeVideo: ")
        mPermissionHelper.requestPermission(requireActivity(), 20171) { requestCode: Int -> launchVideoCamera(requestCode) }
    }

    /**
     * Same detached-activity guard as the other launchers. Video capture starts with code 6.
     */
    private fun launchVideoCamera(requestCode: Int) {
        if (getAttachedActivity() == null) {
            Log.w(TAG, "takeVideo: original fragment is destroyed!!")
            return
        }
        Log.d(TAG, "takeVideo()")
        CameraIntents.startVideoCapture(this, 6)
    }

    /**
     * Same detached-activity guard. Image capture starts with code 3. Its result comes back
     * through onActivityResult and ImagePickHelper.
     */
    private fun launchCamera(requestCode: Int) {
        if (getAttachedActivity() == null) {
            Log.w(TAG, "takePhoto: original fragment is destroyed!!")
            return
        }
        Log.d(TAG, "takePhoto()")
        CameraIntents.startImageCapture(this, 3)
    }

    /**
     * Opens the content library as a stacked fragment scoped to the temp binder's id. E-signing
     * and transaction support are switched off in its arguments.
     */
    private fun openContentLibrary() {
        val args = Bundle()
        args.putString("binder_id", viewModel.tempBinder.getBinderId())
        args.putString("REQUEST_FROM", requestFrom)
        args.putBoolean("arg_enable_esign_in_content_library", false)
        args.putBoolean("arg_is_support_transaction", false)
        DimenUtil.startStackFragment(requireContext(), MXStackActivity::class.java, ContentLibraryListFragment::class.java.name, args, ContentLibraryListFragment::class.java.name)
    }

    /**
     * Opens the binder selector with the temp binder as the source. Files and the current binder
     * are shown, but the create-binder option is not, and page types 0 and 20 are excluded. Both
     * parcelables are copied from this fragment's own arguments, and requireArguments throws if
     * the fragment has none.
     */
    private fun selectBinder() {
        val args = Bundle()
        args.putString("sourceBoardId", viewModel.tempBinder.getBinderId())
        args.putBoolean("show_files", true)
        args.putBoolean("show_create_binder", false)
        args.putBoolean("show_current_binder", true)
        val blackList = ArrayList<Int>()
        blackList.add(0)
        blackList.add(20)
        args.putIntegerArrayList("page_type_black_list", blackList)
        args.putInt("action_id", 216)
        args.putParcelable("UserBinderVO", requireArguments().getParcelable<Parcelable>("UserBinderVO"))
        args.putParcelable("BinderFolderVO", requireArguments().getParcelable<Parcelable>("BinderFolderVO"))
        DimenUtil.startStackFragment(requireContext(), MXStackActivity::class.java, SelectBinderFragment::class.java.name, args, "select_binder_fragment")
    }

    /**
     * Launches the system document picker for any MIME type with multiple selection. The result
     * arrives in onFilesPicked.
     */
    private fun launchLocalStorage(requestCode: Int) {
        if (getAttachedActivity() == null) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!")
            return
        }
        documentPicker.launch(arrayOf("*/*"))
    }

    /**
     * Registered as a property initializer so that it exists before the fragment is created, which
     * registerForActivityResult requires.
     */
    private val documentPicker: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { fileList -> onFilesPicked(fileList) }
    /**
     * Nothing is uploaded straight away. The picked URIs wait for the save-files confirmation, and
     * attachPickedFiles runs only from its callback.
     */
    private fun onFilesPicked(fileList: List<Uri?>) {
        Log.d(TAG, "Pick files, {}", fileList)
        UiUtils.confirmSaveFiles(context, true, null, null) { dialog: DialogInterface, which: Int -> attachPickedFiles(fileList, dialog, which) }
    }

    /**
     * Null URIs are skipped. Each remaining one becomes a FileInfo, and a random uuid is assigned
     * when it has none, because attachments are later matched by uuid, as in onAttachmentRemove.
     * All files then go to the view model in a single call.
     */
    private fun attachPickedFiles(fileList: List<Uri?>, dialog: DialogInterface, which: Int) {
        val files: MutableList<FileInfo> = ArrayList(fileList.size)
        for (fileUri in fileList) {
            if (fileUri != null) {
                val info = FileInfo.from(requireContext(), fileUri)
                // Generate a UUID for the file
                if (TextUtils.isEmpty(info.getUuid())) {
                    info.setUuid(UUID.randomUUID().toString())
                }
                files.add(info)
            }
        }
        viewModel.uploadMultiFiles(files)
    }

    /**
     * Same detached-activity guard. The scan result comes back to onActivityResult with code 2012.
     */
    private fun launchDocScan(requestCode: Int) {
        if (getAttachedActivity() == null) {
            Log.w(TAG, "scanDoc: original fragment is destroyed!!")
            return
        }
        val intent = Intent(requireActivity(), DocScanActivity::class.java)
        startActivityForResult(intent, 2012)
    }

    /**
     * The url argument pre-fills the editor, which lets the retry path reopen the dialog with the
     * text that was rejected. The keyboard is hidden again whenever the dialog is dismissed.
     */
    private fun showWebsiteUrlDialog(url: String?) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.paste_website_url)
        @SuppressLint("InflateParams") val v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_website_url, null)
        val urlEditor = v.findViewById<TextInputEditText>(R.id.et_website_url)
        if (!TextUtils.isEmpty(url)) {
            urlEditor.setText(url)
        }
        builder.setView(v)
        builder.setPositiveButton(R.string.Add) { dialog: DialogInterface, id: Int ->
            var url = urlEditor.text.toString().trim()
            Log.d(TAG, "addWebsite: url=$url")
            if (url.isNotEmpty()) {
                if (!url.lowercase(Locale.getDefault()).startsWith("http")) {
                    url = "https://$url"
                }
                if (!UrlUtils.isUrl(url)) {
                    showInvalidUrlAlert(urlEditor.text.toString())
                    return@setPositiveButton
                }
                viewModel.createUrlFile(url)
            }
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog: DialogInterface?, id: Int -> }
        builder.setCancelable(true)
        builder.setOnDismissListener { dialog: DialogInterface? -> DimenUtil.hideSoftInput(requireContext(), urlEditor) }
        builder.show()
        // Posted to the current looper so that the keyboard request runs after show has returned
        // and the editor is attached. myLooper must be non-null here, so this has to run on a
        // thread with a looper.
        Handler(Looper.myLooper()!!).post { DimenUtil.showSoftInput(requireContext(), urlEditor) }
    }

    /**
     * Pushes the custom due date screen over this one on the back stack. The chosen value comes
     * back through expiryDateLiveData into onCustomDueDateChanged.
     */
    private fun showCustomDueDate() {
        parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, CustomDueDateFragment.newInstance(viewModel)!!, "fragment_custom_due_date")
                .addToBackStack(null)
                .commit()
    }

    /**
     * Show date picker dialog for the custom due date
     *
     * @param date the initial date
     */
    private fun showDueDatePicker(date: Calendar) {
        // Dates before today cannot be picked.
        val minDate = Calendar.getInstance()
        minDate.setTimeInMillis(System.currentTimeMillis())
        val builder = DatePickerDialog.Builder(requireContext())
                .setSelectionMode(1).setSelectionColor(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0))
                .setPositiveAction(AppContext.getString(R.string.OK).uppercase(Locale.getDefault()), null)
                .setNegativeAction(AppContext.getString(R.string.Cancel).uppercase(Locale.getDefault()), null)
                .setMinDate(minDate).setSelectedDate(date).setTitleText(AppContext.getString(R.string.Select_Date))
        // A Clear action is offered only when a due date is already set, meaning dueDate is
        // non-zero.
        var neutral: String? = null
        if (viewModel.draft.dueDate != 0L) {
            neutral = AppContext.getString(R.string.Clear).uppercase(Locale.getDefault())
        }
        // A selected date keeps the current time of day in the Calendar until getDayStartMillis
        // reduces it to the start of that day, which is what the draft stores. The field shows a
        // numeric date with the year. Any non-selection callback, such as Clear, empties the field
        // and sets dueDate to 0, which means no due date.
        builder.setNeutralAction(neutral, null).setDateSelectListener { year, month, day, selected ->
            if (selected) {
                val cal = Calendar.getInstance()
                cal[year, month] = day
                dueDateField.setText(DateUtils.formatDateTime(requireContext(), cal.timeInMillis, DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE))
                viewModel.draft.dueDate = DateTimeUtil.getDayStartMillis(cal.timeInMillis)
            } else {
                dueDateField.setText("")
                viewModel.draft.dueDate = 0L
            }
        }.show()
    }

    private fun onStatusChanged(statusCode: CodedError?) {}
    /**
     * Stops the parent scroll container from taking the gesture while the finger is down, and
     * hands control back on ACTION_UP. Returning false lets the text field still handle the touch
     * itself, for scrolling and selection.
     */
    private fun keepParentFromIntercepting(v: View, event: MotionEvent): Boolean {
        // Disallow the touch request for parent scroll on touch event
        v.parent.requestDisallowInterceptTouchEvent(true)
        val eventAction = event.action
        if (eventAction and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
            // If we lifted our finger, allow the parent view to intercept events.
            v.parent.requestDisallowInterceptTouchEvent(false)
        }
        return false
    }

    /**
     * The "file_name" extra is treated as a file path. An absent or empty extra uploads nothing.
     */
    private fun onDocScanResult(data: Intent?, dialog: DialogInterface, which: Int) {
        val uri = data?.getStringExtra("file_name")
        Log.d(TAG, "Doc Scan file created: $uri")
        if (!TextUtils.isEmpty(uri)) {
            val file = File(uri)
            viewModel.uploadScanDoc(file)
        }
    }

    private fun onCloseAddFileClicked(v: View) {
        showOrHideFileSelector()
    }

    /**
     * Click the btnAdd file button and show options to add files
     *
     * @param v the button
     */
    private fun onAddFileClicked(v: View) {
        DimenUtil.dismissKeyboard(getAttachedActivity())

        // Check if has reached the max file count
        if (viewModel.isFileLimitReached()) {
            showMaxFilesAlert()
            return
        } else if (TextUtils.isEmpty(viewModel.tempBinder.getBinderId())) {
            Log.w(TAG, "onViewCreated: temp binder is not ready!")
            UiUtils.showNetworkErrorDialog(requireActivity(), false, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int -> viewModel.createTempConversation() }, null)
            return
        }
        showOrHideFileSelector()
    }

    /**
     * Mock or flow steps store a relative duration and pick it from the interval list. Otherwise
     * an absolute date picker opens.
     */
    private fun onDueDateClicked(v: View) {
        Log.d(TAG, "onViewCreated: set due date")
        if (viewModel.isMockOrFlowStep()) {
            Log.d(TAG, "onViewCreated: show time interval")
            showTimeIntervalDialog()
        } else {
            val date = Calendar.getInstance()
            // Opens the picker at whichever is later of the stored due date and now. For example,
            // dueDate 0 gives the current time, while a due date three days ahead stays as it is.
            date.timeInMillis = viewModel.draft.dueDate.coerceAtLeast(System.currentTimeMillis()).coerceAtLeast(viewModel.draft.dueDate)
            showDueDatePicker(date)
        }
    }

    /**
     * Focus is cleared first so that neither field keeps its cursor or keyboard under the new
     * screen. The options fragment receives the same view model instance.
     */
    private fun onAdditionalOptionsClicked(v: View) {
        // Clear the title/description edit text focus
        titleField?.clearFocus()
        descriptionField?.clearFocus()
        parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, AdditionalOptionsFragment.newInstance(viewModel), "fragment_additional_opts")
                .addToBackStack(null)
                .commit()
    }

    /**
     * Clears any items added by other owners before inflating, then applies the initial Next state
     * once the item exists.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_new_action, menu)
        menuNext = menu.findItem(R.id.menu_item_next)
        updateNextState()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Removes this fragment as text watcher so that the old fields stop calling updateNextState
     * after their view is gone.
     */
    override fun onDestroyView() {
        if (titleField != null) {
            titleField!!.removeTextChangedListener(this)
        }
        if (descriptionField != null) {
            descriptionField!!.removeTextChangedListener(this)
        }
        super.onDestroyView()
    }

    /**
     * The super call still runs for the Next item, so its return value decides whether the event
     * counts as consumed.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.menu_item_next) {
            onNextClicked()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * initViewModel runs before any view lookups, and every later step reads viewModel.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        initViewModel()
        lableView = view.findViewById(R.id.tv_action_title)
        lableView.setText(getActionTitle())
        actionIconView = view.findViewById(R.id.iv_action_type)
        actionIconView.setImageResource(getActionIconRes())
        val titleInputView = view.findViewById<TextInputLayout>(R.id.ti_action_name)
        titleInputView.hint = getString(R.string.Title) + "*"
        titleField = view.findViewById(R.id.et_action_name)
        titleField?.addTextChangedListener(this)
        // If sourceBinderId holds a value, it pre-fills the title and is then cleared so that a
        // later view recreation does not apply it again.
        if (!TextUtils.isEmpty(viewModel.sourceBinderId)) {
            titleField?.setText(viewModel.sourceBinderId)
            viewModel.sourceBinderId = null
        }

        // Add a touch listener to keep the parent scroll from intercepting here
        descriptionField = view.findViewById(R.id.et_action_description)
        descriptionField?.setOnTouchListener { v: View, event: MotionEvent -> keepParentFromIntercepting(v, event) }
        descriptionField?.addTextChangedListener(this)
        // If the description field contains temp data, set it here
        if (!TextUtils.isEmpty(viewModel.tempBinderToken)) {
            descriptionField?.setText(viewModel.tempBinderToken)
            viewModel.tempBinderToken = null
        }
        addFileButton = view.findViewById(R.id.btn_add_file)
        addFileButton.setOnClickListener { v: View -> onAddFileClicked(v) }
        addFileGroup = view.findViewById(R.id.add_file_group)
        // The file-import panel area starts hidden. showOrHideFileSelector is the only place that
        // shows it.
        addFileGroup.visibility = View.GONE
        val closeButton = view.findViewById<View>(R.id.btn_close_add_file) as Button
        closeButton.setOnClickListener { v: View -> onCloseAddFileClicked(v) }
        attachmentsList = view.findViewById(R.id.rv_attachments)
        attachmentsList.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        // The adapter reads its list from the view model, so the file observers only send insert,
        // remove or full-change notifications.
        attachmentsAdapter = ActionAttachmentAdapter(requireContext(), viewModel, true, this)
        attachmentsList.setAdapter(attachmentsAdapter)
        dueDateField = view.findViewById(R.id.et_action_due_date)
        dueDateField.setOnClickListener { v: View -> onDueDateClicked(v) }

        additionalOptions = view.findViewById(R.id.additional_options)
        additionalOptions.setOnClickListener { v: View -> onAdditionalOptionsClicked(v) }
        // An assignees fragment left on the back stack still holds the previous view model, so it
        // is pointed at the newly created one.
        val fragment = parentFragmentManager.findFragmentByTag(ActionAssigneesFragment.TAG)
        if (fragment is ActionAssigneesFragment) {
            fragment.viewModel = viewModel
        }
    }

    /**
     * The order matters. Field text is synced into the draft before the unuploaded-files check, so
     * the draft is current even when the alert stops navigation. The assignees fragment is added
     * under its TAG, and onViewCreated relies on that tag to find it again.
     */
    open fun onNextClicked() {
        mRootView?.clearFocus()
        UiUtils.hideKeyboard(requireContext(), titleField)
        syncActionData()
        if (viewModel.hasUnuploadedFiles()) {
            showUploadingAlert()
            return
        }
        parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, ActionAssigneesFragment.newInstance(viewModel), ActionAssigneesFragment.TAG)
                .addToBackStack(null)
                .commit()
    }

    /**
     * Every OK result goes on to ImagePickHelper, including code 2012 after its confirmation
     * dialog has been queued. ImagePickHelper reports back with a message whose what is 1012 and
     * whose arg1 selects the handler: 1 for a captured photo, 2 for picked photos, 4 for a picked
     * video and 5 for a captured video. A message with null data is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        if (resultCode != Activity.RESULT_OK) {
            // Ignore pick photos or failed media recording result
            return
        }
        if (requestCode == 2012) {
            UiUtils.confirmSaveFiles(context, true, null, null) { dialog: DialogInterface, which: Int ->
                onDocScanResult(data, dialog, which)
            }
        }

        ImagePickHelper.handleActivityResult(requireActivity(), {
            if (it.what == 1012) {
                if (it.data == null) return@handleActivityResult
                @Suppress("UNCHECKED_CAST")
                when (it.arg1) {
                    1 -> onTakePhoto(it.obj as MediaItem)
                    2 -> onPickPhotos(it.obj as List<MediaItem>)
                    4 -> onPickVideos(it.obj as VideoInfo)
                    5 -> onTakeVideo(it.obj as VideoInfo)
                }
            }
        }, requestCode, resultCode, data)
    }

    /**
     * Null video info is ignored. Otherwise it is passed to the same uploadVideo call that
     * onPickVideos uses.
     */
    private fun onTakeVideo(videoInfo: VideoInfo?) {
        if (videoInfo == null) return
        Log.d(TAG, "onTakeVideo: ")
        viewModel.uploadVideo(videoInfo)
    }

    private fun onPickVideos(video: VideoInfo?) {
        if (video == null) return
        Log.d(TAG, "onPickVideos: ")
        viewModel.uploadVideo(video)
    }

    /**
     * Wraps the single captured photo in a one-item list, so it shares the upload path with picked
     * photos.
     */
    private fun onTakePhoto(item: MediaItem?) {
        if (item == null) return
        Log.d(TAG, "onTakePhoto: ")
        viewModel.uploadImageList(mutableListOf(item))
    }

    /**
     * A null list is logged as an error and dropped. An empty list still goes to the view model.
     */
    private fun onPickPhotos(imgList: List<MediaItem>?) {
        Log.d(TAG, "onPickPhotos: ")
        if (imgList == null) {
            Log.e(TAG, "Invalid parameters imgList=$imgList")
            return
        } else {
            viewModel.uploadImageList(imgList)
        }
    }

    /**
     * Show the file limit alert on attaching new files
     *
     * @param unattachedFilesCount number of the files that can not be attached
     */
    private fun showFileLimitAlert(unattachedFilesCount: Int) {
        Log.d(TAG, "showFileLimitReachedAlert: unattachedFilesCount=$unattachedFilesCount")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.attachment_limit_reached)
        if (unattachedFilesCount == 1) {
            builder.setMessage(R.string.one_file_was_not_attached)
        } else if (unattachedFilesCount > 1) {
            builder.setMessage(getString(R.string.files_were_not_attached, unattachedFilesCount))
        }
        builder.setNegativeButton(R.string.Dismiss, null).show()
    }

    /**
     * Reached from LARGE_FILE_ALERT, and only writes a log line.
     */
    private fun showLargeFileAlert() {
        Log.d(TAG, "showLargeFileAlert: ")
    }

    /**
     * Reached from DISMISS_LARGE_FILE_ALERT, and only writes a log line.
     */
    private fun hideLargeFileAlert() {
        Log.d(TAG, "hideLargeFileAlert: ")
    }

    /**
     * Show the alert dialog for content length not allowed case
     */
    private fun showContentSizeAlert() {
        Log.d(TAG, "showContentLengthAlert: ")
        // The limit in the message is the maximum file size from the settings store, formatted for
        // display.
        val size = FileSizeFormatter.format(MeetFeatureConfig.getSettingsStore().getMaxFileSize())
        MXAlertDialog.showAlert(context, getString(R.string.file_size_not_allowed, size)) { onContentSizeAlertDismissed() }
    }

    /**
     * Handle the content length alert dismissed event
     */
    private fun onContentSizeAlertDismissed() {}

    /**
     * Show the alert dialog for content type not allowed case
     */
    private fun showContentTypeAlert() {
        Log.d(TAG, "showContentTypeAlert: ")
        MXAlertDialog.showAlert(context, getString(R.string.file_type_not_allowed)) { onContentTypeAlertDismissed() }
    }

    /**
     * Handle the content type alert dismissed event
     */
    private fun onContentTypeAlertDismissed() {}
    /**
     * Retry reopens the URL dialog filled with the text the user typed, before any https prefix
     * was added.
     */
    private fun showInvalidUrlAlert(url: String) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.invalid_website_url).setMessage(R.string.url_entered_not_valid)
        builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry) { dialog: DialogInterface?, which: Int -> showWebsiteUrlDialog(url) }.show()
    }

    /**
     * Open the file picker activity
     */
    private fun openFilePickerActivity(bundle: Bundle?) {
        // Starts the activity class that BinderNavigator returns for 8, hosting AppListFragment,
        // with the bundle from the panel entry passed through unchanged.
        DimenUtil.startFragment(requireContext(), BinderNavigator.getActivityClass(8) as Class<out MXStackActivity>, AppListFragment::class.java.name, bundle)
    }

    /**
     * Handle the alert change
     */
    private fun onAlertTypeChanged(alertType: FileAlertType?) {
        when (alertType) {
            FileAlertType.CONTENT_LENGTH_NOT_ALLOWED -> showContentSizeAlert()
            FileAlertType.CONTENT_TYPE_NOT_ALLOWED -> showContentTypeAlert()
            FileAlertType.LARGE_FILE_ALERT -> showLargeFileAlert()
            FileAlertType.DISMISS_LARGE_FILE_ALERT -> hideLargeFileAlert()
            else -> {}
        }
    }

    /**
     * A null state shows nothing. Otherwise its unattached count decides the alert message.
     */
    private fun onFileLimitState(state: FileLimitState?) {
        state?.let {
            val count: Int = state.getUnattachedCount()
            showFileLimitAlert(count)
        }

    }

    /**
     * INIT shows progress and FAILURE only hides it. SUCCESS also copies the draft into the fields
     * through loadDataFromTemplate. Any other state or null does nothing.
     */
    private fun onUploadStateChanged(state: RequestState?) {
        when (state) {
            RequestState.INIT -> showProgress()
            RequestState.FAILURE -> hideProgress()
            RequestState.SUCCESS -> {
                hideProgress()
                loadDataFromTemplate()
            }

            else -> {}
        }
    }

    /**
     * Empty string when there are no arguments or no "dest_binder_id" key.
     */
    private val destBinderId: String
        get() {
            val arguments = arguments
            return if (arguments != null) {
                arguments.getString("dest_binder_id", "") ?: ""
            } else ""
        }

    /**
     * The file is looked up in pendingFiles after the view model has added it, and its position
     * drives an item insert. If it is not found, the adapter is not told, but Next is re-evaluated
     * anyway.
     */
    private fun onLocalFileAdded(fileInfo: FileInfo?) {
        Log.d(TAG, "onChanged: one local file is added -> $fileInfo")
        val index = viewModel.pendingFiles.indexOf(fileInfo)
        if (index != -1) {
            attachmentsAdapter.notifyItemInserted(index)
        }
        updateNextState()
    }

    /**
     * An upload can change any row, so the whole list is refreshed.
     */
    private fun onFilesChanged(fileInfo: FileInfo?) {
        attachmentsAdapter.notifyDataSetChanged()
        updateNextState()
    }

    /**
     * Here the fragment itself removes the file from pendingFiles, and does so before the adapter
     * is notified, so the adapter already sees the shorter list. A file that is not in the list
     * changes nothing except the Next re-check.
     */
    private fun onLocalFileRemoved(fileInfo: FileInfo?) {
        val index = viewModel.pendingFiles.indexOf(fileInfo)
        if (index != -1) {
            viewModel.pendingFiles.remove(fileInfo)
            attachmentsAdapter.notifyItemRemoved(index)
        }
        updateNextState()
    }

    /**
     * Receives the value chosen on the custom due date screen. A null emission would throw at the
     * non-null assertion.
     */
    private fun onCustomDueDateChanged(expiryDate: Long?) {
        Log.d(TAG, "initViewModel: custom due date -> $expiryDate")
        viewModel.draft.dueDate = expiryDate!!
        updateDueDateText()
    }

    /**
     * setText on the fields fires the text watcher, so Next is updated as a side effect. In the
     * absolute-date case, a zero due date leaves the due date field untouched.
     */
    private fun loadDataFromTemplate() {
        Log.d(TAG, "loadDataFromTemplate: actionData=" + viewModel.draft)
        titleField?.setText(viewModel.draft.title)
        descriptionField?.setText(viewModel.draft.description)
        if (viewModel.isMockOrFlowStep()) {
            updateDueDateText()
        } else {
            if (viewModel.draft.dueDate != 0L) {
                Log.d(TAG, "loadDataFromTemplate: show real timestamp")
                dueDateField.setText(DateUtils.formatDateTime(requireContext(),
                        viewModel.draft.dueDate,
                        DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE))
            }
        }
    }

    /**
     * The due date is read as a duration in milliseconds, and 0 shows the no-due-date text. For
     * example, a value of 2 × 86,400,000 is formatted by DateTimeUtils.formatDuration inside the
     * "due in" string.
     */
    private fun updateDueDateText() {
        val daysInMillis = viewModel.draft.dueDate
        Log.d(TAG, "updateTimeInterval: daysInMillis=$daysInMillis")
        if (daysInMillis == 0L) {
            dueDateField.setText(R.string.no_due_date)
        } else {
            dueDateField.setText(getString(R.string.custom_due_in, DateTimeUtils.formatDuration(context, daysInMillis)))
        }
    }

    /**
     * The offered intervals depend on the current value, and the current value is pre-checked. If
     * it is not among them, indexOf gives -1 and no item is checked.
     */
    private fun showTimeIntervalDialog() {
        val origin = viewModel.draft.dueDate
        Log.d(TAG, "showTimeIntervalDialog: original due date -> $origin")
        val values = TimeIntervalHelper.getIntervals(origin)
        Log.d(TAG, "showTimeIntervalDialog: all values -> $values")
        val items = TimeIntervalHelper.getIntervalLabels(requireContext(), values)
        val selectedIndex = values.indexOf(origin)
        Log.d(TAG, "showTimeIntervalDialog: selectedIndex -> $selectedIndex")
        MaterialAlertDialogBuilder(requireContext())
                .setSingleChoiceItems(items, selectedIndex) { dialog: DialogInterface, which: Int -> onTimeIntervalSelected(values, dialog, which) }
                .show()
    }

    /**
     * The no-due-date entry stores 0, and any plain interval is stored as given. The custom entry
     * leaves dueDate unchanged and opens the custom screen, which sends its value back later
     * through onCustomDueDateChanged. In every case the text is refreshed and the dialog is
     * closed.
     */
    private fun onTimeIntervalSelected(values: List<Long>, dialog: DialogInterface, which: Int) {
        val daysInMillis = values[which]
        if (daysInMillis == TimeIntervalHelper.noDueDateValue()) {
            Log.d(TAG, "showTimeIntervalDialog: NO_DUE_DATE clicked")
            viewModel.draft.dueDate = 0L
        } else if (daysInMillis == TimeIntervalHelper.customValue()) {
            Log.d(TAG, "showTimeIntervalDialog: CUSTOM clicked")
            showCustomDueDate()
        } else {
            viewModel.draft.dueDate = daysInMillis
        }
        updateDueDateText()
        dialog.dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept in mRootView so that onNextClicked can clear focus from the whole form.
        mRootView = inflater.inflate(R.layout.fragment_new_action, container, false)
        return mRootView
    }

    companion object {
        private const val TAG = "NewActionFragment"
    }
}
