/*
 * Shows a searchable list of content library entries (folders, files, signature files and
 * transactions) and sends taps on them to file viewers, signing screens or new-action screens. The
 * view callbacks showItems and showResults fill the adapter's item list. The fragment shares the
 * search keyword, searchActive and the paging flag hasMore between the menu listeners, the
 * debounce handler and the scroll listener. onCreate must read the arguments and build the
 * presenter before onViewCreated attaches it. Expanding search snapshots the browsed items so that
 * folders can be matched locally. actionType, read from the arguments, picks the presenter setup,
 * the header text and which kind of new transaction starts.
 */
package contentlibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.AppContext
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.AlertDialogBuilder
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import java.util.ArrayList
import java.util.Locale
import org.parceler.Parcels
import app.board.SessionManager
import app.util.BinderUtil2

/**
 * Acts as both the search view and the adapter's listener, so the adapter reports taps straight
 * back to this fragment.
 */
open class ContentLibraryListFragment :
    PresenterFragment<BinderSearchPresenter>(),
    BinderSearchView, ContentLibraryAdapter.Listener {
    lateinit var progressBar: View
    lateinit var recyclerView: RecyclerView
    lateinit var emptyView: TextView
    lateinit var newActionButton: MaterialButton

    lateinit var adapter: ContentLibraryAdapter
    /**
     * Checked only in onCreateOptionsMenu; when it is true the toolbar gets no search item, so
     * search mode can never start. It must be set before the menu is built.
     */
    var menuDisabled = false
    /**
     * True between search expand and collapse. It decides which object id the click handlers send,
     * what Retry does, and whether typing or scrolling starts a query.
     */
    private var searchActive = false
    var binderId: String? = null
    var supportsTransaction = false
    var binderFolder: BinderFolder? = null
    /**
     * Read from the arguments in onCreate; 0 means plain browsing. 30, 40 and 41 also show the
     * header and the new-action button, while 50 only sets a presenter filter.
     */
    var actionType: Int = 0
    lateinit var toolbar: MaterialToolbar
    /**
     * Holds the last trimmed search text. The debounce handler reads it when its message fires, so
     * only the latest text is sent.
     */
    private var keyword = ""
    /**
     * Copied from the adapter when search expands. showResults scans its Binder2 entries for
     * matching folders, because folders are matched here rather than taken from the search result.
     */
    var itemsBeforeSearch = mutableListOf<EntityBase>()
    var esignEnabled = true
    var fileEnabled = true
    /**
     * Paging gate for the scroll listener. It is reset to true on expand and on each text change,
     * and set false by an empty appended page or on collapse.
     */
    var hasMore = true

    @SuppressLint("HandlerLeak")
    private val searchHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == SHOW_SEARCH_RESULT) {
                // Old rows are cleared first. The false flag asks for a fresh query, unlike the
                // true flag the scroll listener sends to ask for the next page.
                adapter.items.clear()
                presenter.setSearchText(keyword, false)
            }
        }
    }

    /**
     * Used after a folder screen returns RESULT_OK for request 1001. However the dialog closes
     * (OK, back or outside tap), the dismiss listener runs and drops the returned object from the
     * list.
     */
    private fun showErrorDialog(binderObject: Binder2?) {
        hideProgress()
        val builder = ColoredAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.Something_went_wrong)
            .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        builder.setPositiveButton(R.string.OK) { dialog: DialogInterface?, which: Int -> }
            .setCancelable(true)
            .setOnDismissListener(DialogInterface.OnDismissListener { dialog: DialogInterface? ->
                this@ContentLibraryListFragment.onErrorDialogDismissed(
                    binderObject,
                    this,
                    dialog
                )
            })
        builder.show()
    }

    private fun onErrorDialogDismissed(
        binderObject: Binder2?, fragment: ContentLibraryListFragment, dialog: DialogInterface?
    ) {
        // When the result carried no BinderObjectVO, binderObject is null and the list stays as it
        // was.
        binderObject?.let {
            fragment.adapter.removeItems(listOf(it))
            fragment.adapter.notifyDataSetChanged()
        }
    }

    private fun showTemplateDeletedDialog() {
        val builder = AlertDialogBuilder(currentActivity())
        builder.setMessage(AppContext.getString(R.string.This_template_has_been_deleted_its_not_available_anymore))
        builder.setPositiveButton(AppContext.getString(R.string.OK), this)
        super.showDialog(builder.create(), "delete_file_alert_dlg")
    }

    /**
     * Reads the WorkflowStepVO parcel from the fragment arguments and opens NewActionActivity for
     * that step with the given type. Nothing starts if the step converts to null.
     */
    private fun createTransaction(transactionType: Int) {
        Log.d(TAG, "createTransaction: transactionType=$transactionType")
        val bundle = arguments
        val workflowStepVO = Parcels.unwrap<WorkflowStepVO>(bundle?.getParcelable("WorkflowStepVO"))
        val step = workflowStepVO.toWorkflowStep()
        step?.let {
            Log.d(TAG, "createTransaction: step=$step")
            startActivity(
                NewActionActivity.createIntent(
                    requireContext(),
                    step.objectId,
                    transactionType,
                    it
                )
            )
        }
    }

    /**
     * Takes the same path as createTransaction, but the new action is built from the chosen
     * template and its type comes from the template instead of the header mapping.
     */
    private fun createTransactionFromTemplate(transaction: BinderTransaction) {
        Log.d(TAG, "createTransactionFromTemplate: template=$transaction")
        val bundle = arguments
        val workflowStepVO = Parcels.unwrap<WorkflowStepVO>(bundle?.getParcelable("WorkflowStepVO"))
        val step = workflowStepVO.toWorkflowStep()
        step?.let {
            Log.d(TAG, "createTransaction: step=$step")
            startActivity(
                NewActionActivity.createTemplateIntent(
                    requireContext(),
                    step.objectId,
                    transaction.getType(),
                    it,
                    transaction
                )
            )
        }
    }

    /**
     * Takes one of three routes. A file that is not on the server only gets the deleted notice. A
     * signature file opens the signing screen with the fragment arguments plus the destination
     * binder id. Any other file opens the page viewer inside the current folder.
     */
    override fun openFile(binderFile: BinderFile) {
        if (!binderFile.isServerFile) {
            showFileDeletedDialog()
        } else if (binderFile is SignatureFile) {
            val bundle = Bundle()
            bundle.putAll(arguments)
            bundle.putString("extra_args_content_library_dst_binder_id", binderId)
            val binder = Binder2(binderFile.getObjectId())
            BinderNavigator.navigateToSignAtFileWithComment(
                context,
                binder,
                binderFile,
                false,
                false,
                bundle
            )
        } else {
            val binderFolderVO = BinderFolderVO()
            binderFolder?.let { binderFolderVO.copyFrom(it) }
            BinderNavigator.navigateToPageViewInFolder(
                context,
                Binder2(binderFile.getObjectId()),
                binderFile,
                false,
                binderId,
                binderFolderVO
            )
        }
    }

    /**
     * Also reached from newActionButton. The type sent differs from actionType: 30 passes through
     * as 30, 40 starts type 10 and 41 starts type 20. Values 0, 50 and any others do nothing.
     */
    override fun onHeaderClicked() {
        when (actionType) {
            30 -> createTransaction(30)
            40 -> createTransaction(10)
            41 -> createTransaction(20)
        }
    }

    /**
     * When clear is false, the list is emptied before the batch is added. When clear is true, the
     * batch is appended after the rows already there, and an empty batch sets hasMore to false so
     * the scroll listener stops asking for pages.
     */
    override fun showResults(result: List<EntityBase>, clear: Boolean) {
        if (!clear) adapter.items.clear() else {
            if (result.isEmpty()) {
                hasMore = false
            }
        }

        // Filter result
        val list: MutableList<EntityBase> = ArrayList()
        // An entity is kept if the keyword, lower-cased under Locale.ROOT, occurs in any of its
        // listed fields. For example, keyword "NDA" matches a transaction titled "Send nda".
        // Entities of other types are dropped, and a SignatureFile is tested in the first branch
        // so it never reaches the name-only BinderFile test.
        for (entity: EntityBase in result) {
            if (entity is SignatureFile) {
                val file: SignatureFile = entity
                if (file.name.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))
                    || file.originalName.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))
                    || file.description.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))
                    || file.templateName.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))
                    || file.templateDescription.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))
                ) {
                    list.add(file)
                }
            } else if (entity is BinderFile) {
                if (entity.name.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                    list.add(entity)
                }
            } else if (entity is BinderTransaction) {
                if (entity.title.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))
                    || entity.subtitle.lowercase(
                        Locale.ROOT
                    ).contains(keyword.lowercase(Locale.ROOT))
                    || entity.templateName.lowercase(
                        Locale.ROOT
                    ).contains(keyword.lowercase(Locale.ROOT))
                    || entity.templateDescription.lowercase(
                        Locale.ROOT
                    ).contains(keyword.lowercase(Locale.ROOT))
                ) {
                    list.add(entity)
                }
            }
        }

        /*
         * Folders shown before the search whose title matches are added as well
         */
        val folders: MutableList<EntityBase> = ArrayList()
        // Folders are matched against the snapshot, not the result. With the snapshot holding
        // folders "Tax 2023" and "Legal", keyword "tax" adds only the first one.
        for (entity: EntityBase in itemsBeforeSearch) {
            if (entity is Binder2) {
                val binder2 = entity as Binder2
                val name: String = BinderUtil2.getDisplayName(binder2)
                if (name.lowercase(Locale.ROOT)
                        .contains(keyword.lowercase(Locale.ROOT))
                ) {
                    folders.add(binder2)
                }
            }
        }
        // Folders are added only while their header is absent, so later appended pages do not
        // repeat them. This sequence gives the order: folder header, folders, content header,
        // content.
        if (folders.isNotEmpty() && !adapter.items.contains(adapter.foldersHeader)
        ) {
            adapter.items.add(adapter.foldersHeader)
            adapter.items.addAll(folders)
        }
        if (list.isNotEmpty()) {
            // The header check keeps one content header across appended pages, while each page's
            // matches still go to the end.
            if (!adapter.items.contains(adapter.contentHeader)) {
                adapter.items.add(adapter.contentHeader)
            }
            adapter.items.addAll(list)
        }
        // This fires the data observer registered in onViewCreated, which switches between the
        // empty text and the list.
        adapter.notifyDataSetChanged()
    }

    /**
     * A deleted template only shows a notice. With a nonzero actionType, the template feeds a
     * workflow step; in plain browsing, a copy of the transaction is created in binderId.
     */
    override fun returnTransaction(binderTransaction: BinderTransaction) {
        if (binderTransaction.isDeleted) {
            showTemplateDeletedDialog()
        } else if (actionType != 0) {
            Log.d(TAG, "openTransaction: add step")
            createTransactionFromTemplate(binderTransaction)
        } else {
            Log.d(TAG, "openTransaction: add from template")
            startActivity(
                NewActionActivity.createCopyIntent(requireContext(), binderId ?: "", binderTransaction)
            )
        }
    }

    /**
     * Open so that a subclass can install another presenter. onCreate calls it before any
     * presenter setter, so the presenter exists before it is used.
     */
    open fun initPresenter() {
        presenter = ContentLibraryPresenter()
        presenter.setData(null)
    }

    override fun returnBinderObject(binderObject: Binder2) {
        // Do nothing
    }

    /**
     * Error code 3000 picks the no-connection title and message; any other code gets the generic
     * text. Dismiss only closes the dialog, and Retry goes through showErrorDialogRetry.
     */
    override fun showError30(errorCode: Int, errorMessage: String?) {
        hideProgress()
        // If there is a network error, tell user to try again once network is connected.
        val builder = ColoredAlertDialogBuilder(requireActivity())
        if (errorCode == 3000) {
            builder.setTitle(R.string.No_Internet_Connection)
                .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        }
        builder.setNegativeButton(R.string.Dismiss, null)
            .setPositiveButton(
                R.string.Retry
            ) { dialog1: DialogInterface?, which1: Int ->
                this@ContentLibraryListFragment.showErrorDialogRetry(
                    dialog1,
                    which1
                )
            }
            .show()
    }

    /**
     * During search, Retry sends the current keyword again through the debounce path; otherwise it
     * reloads the browsing list.
     */
    private fun showErrorDialogRetry(dialog: DialogInterface?, which: Int) {
        if (searchActive) {
            this.search(keyword)
        } else {
            presenter.reload()
        }
    }

    /**
     * Sends the presenter a new bare entity that holds only the ids. In search mode its object id
     * comes from getOriginalObjectId, otherwise from getObjectId, and signature files keep their
     * own type so the presenter can tell them apart.
     */
    override fun onContentClicked(binderFile: BinderFile) {
        if (binderFile is SignatureFile) {
            val signatureFile = SignatureFile()
            if (searchActive) {
                signatureFile.setObjectId(binderFile.getOriginalObjectId())
            } else {
                signatureFile.setObjectId(binderFile.getObjectId())
            }
            signatureFile.setId(binderFile.getId())
            presenter.showFile(signatureFile)
        } else {
            val binderFolderVO = BinderFolderVO()
            binderFolder?.let { binderFolderVO.copyFrom(it) }
            val file = BinderFile()
            if (searchActive) {
                file.setObjectId(binderFile.getOriginalObjectId())
            } else {
                file.setObjectId(binderFile.getObjectId())
            }
            file.setId(binderFile.getId())
            presenter.showFile(file)
        }
    }

    /**
     * Only plain browsing (actionType 0) swaps in the close icon and its accessibility text;
     * template picking keeps the toolbar's existing icon.
     */
    open fun updateNavigationIcon() {
        if (actionType == 0) {
            toolbar.setNavigationIcon(R.drawable.ic_close)
            toolbar.setNavigationContentDescription(R.string.Description_Close_page)
        }
    }

    /**
     * Request 1001 is the code that onFolderClicked starts the folder screen with. A result
     * without extras still shows the dialog, just with nothing to remove.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            val binderObject = if (data != null && data.extras != null) {
                val vo: BinderObjectVO? = Parcels.unwrap(data.extras?.getParcelable("BinderObjectVO"))
                vo?.toBinderObject()
            } else {
                null
            }
            showErrorDialog(binderObject)
        }
    }

    fun showFileDeletedDialog() {
        val builder = AlertDialogBuilder(currentActivity())
        builder.setMessage(AppContext.getString(R.string.This_file_has_been_deleted_its_not_available_anymore))
        builder.setPositiveButton(AppContext.getString(R.string.OK), this)
        super.showDialog(builder.create(), "delete_file_alert_dlg")
    }

    override fun hideProgress() {
        progressBar.setVisibility(View.GONE)
        recyclerView.setVisibility(View.VISIBLE)
    }

    // Waits for typing to pause before asking the presenter for results
    open fun search(keyword: String) {
        this.keyword = keyword
        searchHandler.removeMessages(SHOW_SEARCH_RESULT)
        // An empty query sends nothing. notifyDataSetChanged runs the observer first, which would
        // show the empty text and perhaps the new-action button. The hides after it override that,
        // so a blank search shows nothing at all.
        if (this.keyword.isEmpty()) {
            adapter.items.clear()
            adapter.notifyDataSetChanged()
            recyclerView.setVisibility(View.GONE)
            emptyView.setVisibility(View.GONE)
            newActionButton.visibility = View.GONE
        } else {
            searchHandler.sendEmptyMessageDelayed(SHOW_SEARCH_RESULT, 800L)
        }
    }

    /**
     * Arguments are read before initPresenter, because the presenter setup below depends on
     * actionType, esignEnabled, fileEnabled and supportsTransaction.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = currentActivity()
        activity?.setTheme(R.style.MepMainTheme)
        val bundle = arguments
        if (bundle != null) {
            binderId = bundle.getString("binder_id")
            esignEnabled =
                bundle.getBoolean("arg_enable_esign_in_content_library", true)
            fileEnabled =
                bundle.getBoolean("arg_enable_file_in_content_library", true)
            if (bundle.containsKey("BinderFolderVO")) binderFolder =
                Parcels.unwrap<BinderFolderVO>(bundle.getParcelable("BinderFolderVO")).toBinderFolder()
            supportsTransaction =
                bundle.getBoolean("arg_is_support_transaction", false)
            actionType = bundle.getInt("arg_action_type")
        }
        // E-sign stays on only if both the argument and the session config allow it. Without a
        // config, the argument alone decides.
        if (SessionManager.getInstance().getSessionInfo().getConfig() != null) {
            esignEnabled = esignEnabled && SessionManager.getInstance().getSessionInfo().getConfig().isESignEnabled()
        }
        initPresenter()
        // Plain browsing passes the three feature flags to the presenter. Any other actionType
        // calls setEmpty(true) and then sets the filter that matches the type. An unlisted value
        // such as 20 gets setEmpty but no filter.
        if (actionType == 0) {
            presenter.setSaveEnabled(esignEnabled)
            presenter.setLoading(fileEnabled)
            presenter.setSelectionMode(supportsTransaction)
        } else {
            presenter.setEmpty(true)
            when (actionType) {
                30 -> {
                    presenter.showCount(ContentLibraryPresenter.FilterFlags.getFlagTransactionC())
                }

                50 -> {
                    presenter.showCount(ContentLibraryPresenter.FilterFlags.getFlagSignature())
                }

                40 -> {
                    presenter.showCount(ContentLibraryPresenter.FilterFlags.getFlagTransactionA())
                }

                41 -> {
                    presenter.showCount(ContentLibraryPresenter.FilterFlags.getFlagTransactionB())
                }
            }
        }
    }

    override fun showProgress() {
        progressBar.setVisibility(View.VISIBLE)
        recyclerView.setVisibility(View.GONE)
    }

    override fun close() {
        val activity = currentActivity()
        activity?.finish()
    }

    /**
     * Sets the header row and keeps the new-action button's text in step with it, so the
     * empty-list button matches the header for 30, 40 and 41.
     */
    override fun onHeaderBound(icon: ImageView?, title: TextView?) {
        when (actionType) {
            30 -> {
                icon?.setImageResource(R.drawable.ic_cl_new_file_request)
                title?.setText(R.string.New_File_Request)
                newActionButton.setText(R.string.New_File_Request)
            }

            41 -> {
                icon?.setImageResource(R.drawable.ic_cl_new_acknowledge)
                title?.setText(R.string.New_Acknowledgement)
                newActionButton.setText(R.string.New_Acknowledgement)
            }

            40 -> {
                icon?.setImageResource(R.drawable.ic_cl_new_approval)
                title?.setText(R.string.New_Approval)
                newActionButton.setText(R.string.New_Approval)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_content_library_list, container, false)
    }

    /**
     * The search view is kept expanded, with its magnifier icon and plate background removed, so
     * it reads as a plain text field in the toolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!menuDisabled) {
            inflater.inflate(R.menu.menu_content_library, menu)
            val searchItem = menu.findItem(R.id.menu_cl_search)
            val searchView = searchItem.actionView as SearchView
            searchView.isIconified = false
            searchView.setIconifiedByDefault(false)
            val searchIcon = searchView.findViewById<View>(R.id.search_mag_icon) as ImageView
            searchIcon.visibility = View.GONE
            searchIcon.setImageDrawable(null)
            searchView.queryHint = getString(R.string.Search_)
            val searchPlate = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
            searchPlate?.background = null
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    // Text changes only count while the item is expanded, which ignores callbacks
                    // fired while the view is being set up. Each change allows paging again.
                    if (searchActive) {
                        hasMore = true
                        search(newText.trim())
                    }
                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    return true
                }
            })
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                // The list is hidden until results arrive. Snapshotting the current rows here is
                // what lets showResults find matching folders later.
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    recyclerView.visibility = View.GONE
                    searchActive = true
                    hasMore = true
                    emptyView.setText(R.string.No_Matches_Found)
                    itemsBeforeSearch.clear()
                    itemsBeforeSearch.addAll(adapter.items)
                    return true
                }

                // Collapse turns paging off, restores the empty-folder text and reloads the normal
                // browsing list through the presenter.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    recyclerView.visibility = View.VISIBLE
                    searchActive = false
                    hasMore = false
                    emptyView.setText(R.string.This_folder_is_empty)
                    presenter.reload()
                    return true
                }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Toolbar setup depends on a host activity. toolbar is a lateinit, so updateNavigationIcon
        // must stay inside this block where it has been assigned.
        val activity = currentActivity() as AppCompatActivity?
        if (activity != null) {
            toolbar = view.findViewById(R.id.toolbar)
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                setHasOptionsMenu(true)
            }
            toolbar.setNavigationOnClickListener { view: View? -> onCloseClick(view) }
            if (actionType != 0) {
                toolbar.setTitle(getString(R.string.Select_Template))
            }
            updateNavigationIcon()
        }

        progressBar = view.findViewById(R.id.progressbar)
        emptyView = view.findViewById(R.id.tv_empty)
        newActionButton = view.findViewById(R.id.btn_new_action)
        newActionButton.setOnClickListener { btn: View? -> onNewActionClick(btn) }

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        // Created here, so any adapter use that comes before onViewCreated would throw on the
        // unassigned lateinit.
        adapter = ContentLibraryAdapter(currentActivity(), this)
        // Only 30, 41 and 40 get a header row and button text; their texts match onHeaderBound.
        when (actionType) {
            30 -> {
                newActionButton.setText(R.string.New_File_Request)
                adapter.showHeader(true)
            }

            41 -> {
                newActionButton.setText(R.string.New_Acknowledgement)
                adapter.showHeader(true)
            }

            40 -> {
                newActionButton.setText(R.string.New_Approval)
                adapter.showHeader(true)
            }
        }
        recyclerView.setAdapter(adapter)
        // Runs on every full refresh. An empty list shows the empty text, and the new-action
        // button too for 30, 40 and 41. A list with rows hides both.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                if (adapter.items.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE)
                    recyclerView.setVisibility(View.GONE)
                    if (actionType == 30 || actionType == 40 || actionType == 41) {
                        newActionButton.visibility = View.VISIBLE
                    } else {
                        newActionButton.visibility = View.GONE
                    }
                } else {
                    emptyView.setVisibility(View.GONE)
                    newActionButton.visibility = View.GONE
                    recyclerView.setVisibility(View.VISIBLE)
                }
            }
        })
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A next page is requested only when scrolling stops during an active search with
                // more pages allowed, and the last visible row is the final one. With 20 rows and
                // row 19 visible, the keyword is sent again with the append flag.
                if (newState != RecyclerView.SCROLL_STATE_IDLE || !searchActive || !hasMore) {
                    return
                }
                var lastVisibleItemPosition: Int = -1
                val layoutManager = recyclerView.layoutManager
                if (layoutManager is LinearLayoutManager) {
                    lastVisibleItemPosition =(layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                }

                if (lastVisibleItemPosition == recyclerView.getLayoutManager()!!.itemCount - 1) {
                    presenter.setSearchText(keyword, true)
                }
            }
        })
        // Attaching comes last, so view callbacks that arrive afterwards find adapter, progressBar
        // and recyclerView already assigned.
        presenter.attachView(this)
    }

    private fun onCloseClick(view: View?) {
        val activity = currentActivity()
        activity?.finish()
    }

    private fun onNewActionClick(btn: View?) {
        onHeaderClicked()
    }

    /**
     * Opens the folder in a stacked search screen with request code 1001. putAll runs after the
     * explicit entries, so any matching keys in the fragment arguments, such as
     * arg_is_support_transaction, replace the values set here.
     */
    override fun onFolderClicked(binderObj: Binder2) {
        val title: String = BinderUtil2.getDisplayName(binderObj)
        val bundle = Bundle()
        val binderObjectVO = BinderObjectVO()
        binderObjectVO.copyFrom(binderObj)
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO))
        bundle.putBoolean("KEY_SIGN_FILE", esignEnabled)
        bundle.putBoolean("key_is_search", searchActive)
        bundle.putBoolean(
            "arg_is_support_transaction",
            supportsTransaction
        )
        bundle.putBoolean("arg_enable_file_in_content_library", fileEnabled)
        bundle.putString("title", title)
        bundle.putAll(arguments)
        DimenUtil.startFragmentForResult(
            currentActivity(), this, 1001,
            MXStackActivity::class.java, BinderSearchFragment::class.java.getName(),
            bundle, "ContentLibraryFileListFragment"
        )
    }

    /**
     * Sends the presenter a new template that holds only the id and an object id, which is chosen
     * by whether search is active.
     */
    override fun onTransactionClicked(binderTransaction: BinderTransaction) {
        val template = BinderTransaction()
        if (searchActive) {
            template.setObjectId(binderTransaction.displayTitle)
        } else {
            template.setObjectId(binderTransaction.getObjectId())
        }
        template.setId(binderTransaction.id)
        presenter.showTransaction(template)
    }

    /**
     * Browsing data replaces the whole list and is sorted by the adapter before the refresh,
     * unlike search results, which keep their server order.
     */
    override fun showItems(result: List<EntityBase>) {
        adapter.items.clear()
        adapter.items.addAll(result)
        adapter.sortItems()
        adapter.notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "ContentLibraryListF"
        /**
         * Used only as the message code of searchHandler, so removeMessages cancels just the
         * pending search.
         */
        private const val SHOW_SEARCH_RESULT = 2000
    }
}
