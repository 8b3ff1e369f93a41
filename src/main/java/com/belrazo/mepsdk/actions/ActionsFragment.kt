/*
 * Shows a board's actions as one scrolling list split into "Your Turn" and "Pending" sections,
 * with a sort menu and, when permitted, an add-file overlay. The board id comes from the fragment
 * arguments or from an event. An ActionsPresenter loads the data and calls back into showTurns,
 * which builds headers, rows, placeholder rows and a trailing bottom row and hands them to an
 * ActionsAdapter. The presenter is created in onCreate, attached in onViewCreated and first
 * refreshed in onResume, guarded by needsLoad. The sort choice is stored per user and board in
 * SortOrderStore, so it is the same on later visits.
 */
package com.belrazo.mepsdk.actions

import app.actions.ActionEntity
import app.actions.ActionsAdapter
import app.actions.ActionsCompletedFragment
import app.actions.ActionsPresenter
import app.actions.ActionsPresenterContract
import app.actions.ActionsView
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.config2.ConfigManager
import todo.TodoDetailsFragment
import app.payload.ActionEvent
import app.binder.model.FeedItem
import app.util.BinderUtil2
import app.util.FragmentUtils
import app.addfile.FileImportFragment
import app.callback.Callback
import app.callback.ProfileInteractorImpl
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels
import app.deeplink.SortOrderStore
import app.deeplink.UserOrders
import core.AppContext
import app.board.SessionManager
import app.binder.client.SortOrder
import java.util.ArrayList

/**
 * Open so that subclasses can override fillActionList, showEmptyState and onBackPressed. It acts
 * as the presenter's view and as the adapter's row-click listener.
 */
open class ActionsFragment : PresenterFragment<ActionsPresenterContract>(), ActionsView,
    ActionsAdapter.ActionListener2 {
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mEmptyView: View
    private lateinit var mEmptyTitle: AppCompatTextView
    private lateinit var mEmptySubtitle: AppCompatTextView
    private lateinit var mAddAndSortLayout: ViewGroup
    private lateinit var mBtnAddFile: Button
    private lateinit var mSortTypeButton: Button
    private lateinit var mLoadingView: View
    private var closeLayout: ConstraintLayout? = null
    private var addPageView: View? = null
    private var importFragment: FileImportFragment? = null

    private lateinit var mAdapter: ActionsAdapter
    /**
     * Holds only an objectId; every path that sets it builds a fresh Binder2 from a board id.
     */
    private var binder: Binder2? = null
    /**
     * Stays true until the first refresh in onResume or a reload from an event, so the list is
     * fetched once and not on every resume.
     */
    private var needsLoad = true
    /**
     * Mirrors the order in use; loadSortType and the sort menu write it, and the menu reads it to
     * place the check mark.
     */
    private var sortType = SortOrder.CREATION_TIME

    /**
     * Null means no filter. An empty array reads the same as null in showTurns, while a non-empty
     * array suppresses the automatic refresh in onResume and changes the placeholder text.
     */
    private var filters: IntArray? = null

    /**
     * False when the fragment has no arguments. When true, setupAddPage builds no add page.
     */
    private val isFromOverview: Boolean
        get() = if (arguments != null) {
            requireArguments().getBoolean("arg_is_from_overview", false)
        } else false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments the binder stays null and the fragment does not register for events;
        // onDestroy's isRegistered check matches this.
        if (arguments != null) {
            val binderId = requireArguments().getString("binder_id")
            if (!TextUtils.isEmpty(binderId)) {
                binder = Binder2().also { it.objectId = binderId }
                EventBus.getDefault().register(this)
            } else {
                // Fallback when "binder_id" is absent or empty: the board id is taken from a
                // parcelled UserBinderVO, and the binder stays null if that is missing too.
                val vo = Parcels.unwrap<UserBinderVO>(requireArguments().getParcelable("UserBinderVO"))
                if (vo != null) {
                    val userBinder = vo.toUserBinder()
                    binder = Binder2().also { it.objectId = userBinder.boardId }
                }
                EventBus.getDefault().register(this)
            }
        }

        // The presenter is created here but attached only in onViewCreated, once the views it will
        // drive exist.
        presenter = ActionsPresenter().also { it.setData(binder) }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        presenter?.cleanup()
        presenter = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_actions, container, false)
    }

    /**
     * Runs whenever an ActionEvent is posted on the default EventBus while this fragment is
     * registered, and switches the list to the event's board.
     */
    @Subscribe
    fun processEvents(event: ActionEvent) {
        val binder = event.binder
        reloadBinder(binder)
    }

    /**
     * Replaces the presenter rather than reusing it, so nothing from the old board's presenter can
     * reach this view.
     */
    private fun reloadBinder(binder: UserBinder) {
        if (presenter != null) {
            presenter.detachView()
            presenter.cleanup()
            presenter = null
        }

        this.binder = Binder2().also { it.objectId = binder.boardId }

        // Rewrites "binder_id" only when the arguments already carried one. Later readers of the
        // arguments, such as onMoreClicked, then see the new board and not the one the fragment
        // was opened with.
        if (arguments != null) {
            val binderId = arguments?.getString("binder_id")
            if (!TextUtils.isEmpty(binderId)) {
                arguments?.putString("binder_id", binder.boardId)
            }
        }

        presenter = ActionsPresenter().also {
            it.setData(this.binder)
            it.setSortType(loadSortType())
        }
        // Unlike the onCreate path, the new presenter is attached and refreshed at once, and
        // needsLoad is cleared so onResume does not refresh it a second time.
        presenter.attachView(this)
        presenter.refresh()

        needsLoad = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setEmptyView(view.findViewById(R.id.layout_empty))
        setEmptyTitle(view.findViewById(R.id.action_empty_title))
        setEmptySubtitle(view.findViewById(R.id.action_empty_subtitle))

        mAddAndSortLayout = view.findViewById(R.id.new_action_layout)
        mBtnAddFile = view.findViewById(R.id.btn_add_actions)
        mSortTypeButton = view.findViewById(R.id.actions_sort_by)
        mSortTypeButton.setOnClickListener { v -> onSortClick(this, v) }

        mLoadingView = view.findViewById(R.id.loading_progressbar)
        mRecyclerView = view.findViewById(R.id.recyclerview_actions)
        // An anonymous subclass with no overrides, so it behaves as a plain vertical
        // LinearLayoutManager.
        mRecyclerView.layoutManager = object : LinearLayoutManager(activity) {}

        mAdapter = ActionsAdapter(context)
        mAdapter.setListener(this)
        mRecyclerView.adapter = mAdapter
        (mRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        setupAddPage(view, savedInstanceState)

        // Attached only after the adapter is set, because presenter callbacks such as showTurns
        // write into mAdapter.
        presenter.attachView(this)
    }

    private fun setupAddPage(view: View, savedInstanceState: Bundle?) {
        // The add page is set up only when the fragment was not opened from an overview and the
        // board allows adding. Otherwise addPageView, closeLayout and importFragment stay null,
        // and the overlay methods do nothing.
        if (!isFromOverview && hasAddPermission()) {
            val addPageContainer = R.id.add_page_container
            addPageView = view.findViewById(addPageContainer)
            addPageView?.visibility = View.GONE

            closeLayout = view.findViewById(R.id.close_layout)

            // The import fragment is created only on a fresh start. After a state restore the
            // child FragmentManager has already re-added it, so it is looked up by container id
            // and given the listener again.
            if (savedInstanceState == null && importFragment == null) {
                // Create import fragment
                importFragment = FileImportFragment.newInstance(
                    parentFragment as FileImportFragment.FileImportListener?, binder!!.userBoard.boardId, false
                )

                // Tags the import fragment's own arguments so it knows the request came from the
                // actions screen.
                val args = importFragment?.arguments
                args?.putString("REQUEST_FROM", "actions")
                FragmentUtils.addFragmentToContainer(
                    childFragmentManager, importFragment, args, addPageContainer
                )
            } else {
                importFragment =
                    FragmentUtils.findFragmentById(childFragmentManager, addPageContainer) as FileImportFragment
                importFragment?.setListener(parentFragment as FileImportFragment.FileImportListener?)
            }

            mAddAndSortLayout.visibility = View.VISIBLE
            mBtnAddFile.visibility = View.VISIBLE
            mBtnAddFile.text = AppContext.getFormattedString(R.string.add_format, getString(R.string.Add))
            mBtnAddFile.setOnClickListener { v -> onAddClick(this, v) }

            val addActionCloseView = view.findViewById<View>(R.id.iv_close_add_action)
            addActionCloseView.setOnClickListener { v -> onCloseClick(this, v) }
        }
    }

    // Whether the binder allows adding new actions
    private fun hasAddPermission(): Boolean {
        // Adding is never allowed on a board that BinderUtil2 reports as unavailable, whatever the
        // features are.
        if (BinderUtil2.isUnavailable(binder)) {
            return false
        }

        val features = SessionManager.getInstance().binderFeatures
        val sharingEnabled = features.isContentLibraryEnabled && ProfileInteractorImpl.getInstance().binderInfo.isLiveMeetEnabled
        val discussionEnabled = features.isApprovalEnabled
        val trashEnabled = features.isAcknowledgementEnabled
        val versionedEnabled = features.isFileRequestEnabled
        val signatureEnabled = features.isSignatureEnabled && ConfigManager.getInstance().isEnabled(R.bool.enable_todo)

        // Because && binds tighter than ||, the result is true if trashEnabled, discussionEnabled,
        // versionedEnabled or signatureEnabled is true. Otherwise it is true only if
        // canCreateSign() and sharingEnabled are both true. For example, with only signatures
        // allowed by the features but enable_todo off, signatureEnabled is false, and the result
        // rests on canCreateSign() && sharingEnabled.
        return (features.canCreateSign() || trashEnabled || discussionEnabled || versionedEnabled) && sharingEnabled ||
            trashEnabled || discussionEnabled || versionedEnabled || signatureEnabled
    }

    /**
     * A visible list shows both add and sort. In the empty state sorting is hidden, but the add
     * row stays visible when adding is permitted, so users can still create the first action.
     */
    private fun setAddAndSortVisible(visible: Boolean) {
        if (visible) {
            mAddAndSortLayout.visibility = View.VISIBLE
            mSortTypeButton.visibility = View.VISIBLE
        } else {
            if (hasAddPermission()) {
                mAddAndSortLayout.visibility = View.VISIBLE
            } else {
                mAddAndSortLayout.visibility = View.GONE
            }
            mSortTypeButton.visibility = View.GONE
        }
    }

    /**
     * Reads the stored order for the current user and this board. A missing store, board entry or
     * actions order, or any unknown orderBy value such as "creation_time", all give CREATION_TIME.
     * The result is also written to sortType so the menu's check mark agrees with it.
     */
    private fun loadSortType(): SortOrder {
        val appId = ProfileInteractorImpl.getInstance().binderInfo.userId
        val orders = SortOrderStore.getUserOrder(appId)
        if (orders != null) {
            val binderOrders = orders.getBinderOrders(binder?.boardId)
            if (binderOrders != null) {
                val actionsOrder = binderOrders.actionsOrder
                if (actionsOrder != null) {
                    when (actionsOrder.orderBy) {
                        "actions_alphabet" -> {
                            sortType = SortOrder.ALPHABETICALLY
                        }
                        "actions_due_date" -> {
                            sortType = SortOrder.DUE_DATE
                        }
                        else -> {
                            sortType = SortOrder.CREATION_TIME
                        }
                    }
                    return sortType
                }
            }
        }

        sortType = SortOrder.CREATION_TIME
        return sortType
    }

    override fun onResume() {
        super.onResume()

        if (needsLoad) {
            // With a non-empty filter the automatic refresh is skipped and needsLoad stays true,
            // so a later resume checks again.
            if (filters != null && filters!!.isNotEmpty()) {
                return
            }

            presenter.setSortType(loadSortType())
            presenter.refresh()
            needsLoad = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only detaches; the presenter itself lives until onDestroy, so it survives a view rebuild
        // and is attached again in onViewCreated.
        presenter?.detachView()
    }

    override fun onActionSelected(entity: ActionEntity) {
        // Closes the add overlay before navigating, so it is not still open on return.
        hideOverlay()
        // Entities of any other type are ignored and the click does nothing.
        when (val e = entity.entity) {
            is TaskEntity -> openTodoDetails(e)
            is BinderTransaction -> openTransaction(e)
            is SignatureFile -> openSignature(e)
        }
    }

    override fun onMoreClicked() {
        // Passes this fragment's own arguments on, so the completed-actions screen opens for the
        // same board.
        DimenUtil.showFragmentInStackWithArgs(
            activity, MXStackActivity::class.java, ActionsCompletedFragment::class.java, arguments
        )
    }

    /**
     * Called before the section rows are added. The base version adds no entities and only shows
     * the add and sort controls, so anything a subclass puts into entities comes first in the
     * list.
     */
    protected open fun fillActionList(
        entities: MutableList<ActionEntity>, turns: MutableList<ActionEntity>,
        pending: MutableList<ActionEntity>, hasMore: Boolean
    ) {
        setAddAndSortVisible(true)
    }

    protected open fun showEmptyState() {
        setAddAndSortVisible(false)
    }

    override fun showEmpty() {
        hideOverlay()
    }

    override fun showTurns(
        yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, hasMore: Boolean
    ) {
        hideProgress()

        // The empty view is used only when both sections are empty and the presenter reports no
        // more items. With hasMore true, the list still shows, with both headers and their
        // placeholder rows.
        if (yourTurns.isEmpty() && pendingActions.isEmpty() && !hasMore) {
            mRecyclerView.visibility = View.GONE
            getEmptyView().visibility = View.VISIBLE

            showEmptyState()
        } else {
            // Example with filters null, two "your turn" items and no pending ones: header (count
            // 2), the two items, "Pending" header (count 0), a placeholder with the
            // waiting-for-others text, and the bottom row, giving seven entries after what
            // fillActionList added.
            val entities = ArrayList<ActionEntity>()
            fillActionList(entities, yourTurns, pendingActions, hasMore)
            mRecyclerView.visibility = View.VISIBLE
            getEmptyView().visibility = View.GONE

            // Your turn
            val yourTurnHeader = ActionEntity(type = "header")
            yourTurnHeader.title = getString(R.string.Your_Turn)
            yourTurnHeader.count = yourTurns.size

            entities.add(yourTurnHeader)
            if (yourTurns.isNotEmpty()) {
                entities.addAll(yourTurns)
            } else {
                val empty = ActionEntity(type = "empty")
                // A non-empty filter gets the "change your filter" hint; null and an empty array
                // both get the default text.
                if (filters != null) {
                    if (filters!!.isEmpty()) {
                        empty.title = getString(R.string.All_documents_waiting_for_you_to_take_action_will_appear_here)
                    } else {
                        empty.title = getString(R.string.Change_your_filter_settings_to_see_more_actions)
                    }
                } else {
                    empty.title = getString(R.string.All_documents_waiting_for_you_to_take_action_will_appear_here)
                }
                entities.add(empty)
            }

            // Pending
            val pendingHeader = ActionEntity(type = "header")
            pendingHeader.title = getString(R.string.Pending)
            pendingHeader.count = pendingActions.size

            entities.add(pendingHeader)
            if (pendingActions.isNotEmpty()) {
                entities.addAll(pendingActions)
            } else {
                val empty = ActionEntity(type = "empty")
                if (filters != null) {
                    if (filters!!.isEmpty()) {
                        empty.title = getString(R.string.All_documents_waiting_for_others_to_take_action_will_appear_here)
                    } else {
                        empty.title = getString(R.string.Change_your_filter_settings_to_see_more_actions)
                    }
                } else {
                    empty.title = getString(R.string.All_documents_waiting_for_others_to_take_action_will_appear_here)
                }
                entities.add(empty)
            }

            entities.add(ActionEntity(type = "bottom"))

            // Update
            mAdapter.entities.clear()
            mAdapter.entities.addAll(entities)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Returns true, meaning the back press was handled, only when the add overlay is open; it
     * closes the overlay. Otherwise the host handles back.
     */
    open fun onBackPressed(): Boolean {
        if (addPageView != null && addPageView!!.visibility == View.VISIBLE) {
            hideOverlay()
            return true
        }
        return false
    }

    override fun showProgress() {
        mLoadingView.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        mLoadingView.visibility = View.GONE
    }

    private fun onSortClick(fragment: ActionsFragment, view: View) {
        fragment.showSortMenu(view)
    }

    /**
     * Builds a three-row popup in a fixed order: Alphabetically, Due Date, Creation Date. Each row
     * is checked when it matches the current sortType.
     */
    private fun showSortMenu(view: View?) {
        val context = context ?: return
        val windowUp = ListPopupWindow(context)

        val data = ArrayList<PopupMenuAdapter.MenuData>()
        data.add(
            PopupMenuAdapter.MenuData(
                AppContext.getString(R.string.Alphabetically),
                sortType == SortOrder.ALPHABETICALLY
            )
        )
        data.add(
            PopupMenuAdapter.MenuData(
                AppContext.getString(R.string.Due_Date),
                sortType == SortOrder.DUE_DATE
            )
        )
        data.add(
            PopupMenuAdapter.MenuData(
                AppContext.getString(R.string.Creation_Date),
                sortType == SortOrder.CREATION_TIME
            )
        )

        val popupMenuAdapter = PopupMenuAdapter(context, data)
        windowUp.setAdapter(popupMenuAdapter)
        windowUp.anchorView = view
        windowUp.width = DimenUtil.dpToPx(context, 200f)
        // Height is rows times the row dimension plus 16 dp of padding. For example, if the
        // dimension resolves to 144 px and 16 dp to 48 px, three rows give 3 × 144 + 48 = 480 px.
        windowUp.height =
            popupMenuAdapter.count * AppContext.getDimension(R.dimen.dimen_48) + DimenUtil.dpToPx(context, 16f)
        windowUp.setOnItemClickListener { _, _, _, id ->
            windowUp.dismiss()
            // The id is the row position, since PopupMenuAdapter.getItemId returns the position,
            // so the mapping to an order depends on the row order above and on
            // SortOrder.fromValue.
            sortType = SortOrder.fromValue(id.toInt())

            val sortOrder = UserOrders.SortOrder()
            when (sortType) {
                SortOrder.ALPHABETICALLY -> {
                    sortOrder.orderBy = "actions_alphabet"
                }
                SortOrder.DUE_DATE -> {
                    sortOrder.orderBy = "actions_due_date"
                }
                SortOrder.CREATION_TIME -> {
                    sortOrder.orderBy = "creation_time"
                }
                else -> {
                }
            }

            // The field sortType is updated even without a board id, but the choice is stored and
            // passed to the presenter only when the board id is non-null.
            val bid = binder?.boardId
            if (bid != null) {
                val appId = ProfileInteractorImpl.getInstance().binderInfo.userId
                SortOrderStore.setUserOrder(appId, bid, sortOrder)

                // Only the presenter is told the new order here; it does not call refresh from
                // this handler.
                presenter.setSortType(sortType)
            }
        }
        windowUp.verticalOffset = DimenUtil.dpToPx(context, -8f)
        windowUp.show()
    }

    protected fun getEmptyTitle(): AppCompatTextView {
        return mEmptyTitle
    }

    protected fun setEmptyTitle(title: AppCompatTextView) {
        this.mEmptyTitle = title
    }

    protected fun getEmptySubtitle(): AppCompatTextView {
        return mEmptySubtitle
    }

    protected fun setEmptySubtitle(emptySubtitle: AppCompatTextView) {
        this.mEmptySubtitle = emptySubtitle
    }

    protected fun setNeedsLoad(needsLoad: Boolean) {
        this.needsLoad = needsLoad
    }

    protected fun getFilters(): IntArray? {
        return filters
    }

    protected fun setFilters(filters: IntArray?) {
        this.filters = filters
    }

    protected fun getEmptyView(): View {
        return mEmptyView
    }

    protected fun setEmptyView(emptyView: View) {
        this.mEmptyView = emptyView
    }

    /**
     * The fragment parameter is always this fragment, passed in from the click listener.
     */
    private fun onAddClick(fragment: ActionsFragment, view: View) {
        fragment.showOverlay()
    }

    private fun onCloseClick(fragment: ActionsFragment, view: View) {
        fragment.hideOverlay()
    }

    /**
     * Also scrolls the import page back to the top, so it opens at its start the next time it is
     * shown.
     */
    private fun hideOverlay() {
        addPageView?.visibility = View.GONE
        closeLayout?.visibility = View.GONE
        importFragment?.scrollToTop()
    }

    private fun showOverlay() {
        addPageView?.visibility = View.VISIBLE
        closeLayout?.visibility = View.VISIBLE
    }

    /**
     * Copies the task into a parcelable BinderTodoVO and opens the details screen in a stacked
     * activity, asking it to clear focus from its edit text.
     */
    fun openTodoDetails(todo: TaskEntity) {
        val arguments = Bundle()

        val data = BinderTodoVO()
        data.copyFrom(todo)

        arguments.putParcelable("BinderTodoVO", Parcels.wrap(data))
        arguments.putBoolean("extra_need_clear_focus_for_edittext", true)
        DimenUtil.showFragmentInStack(
            activity, MXStackActivity::class.java, TodoDetailsFragment::class.java.name, arguments,
            "TodoDetailsFragment"
        )
    }

    /**
     * Fetching is asynchronous. The callback returns early once the fragment has no activity, so
     * it never navigates from a detached fragment, and a null result simply does nothing. Errors
     * are only logged.
     */
    fun openTransaction(txn: BinderTransaction) {
        presenter?.fetchTransaction(txn, object : Callback<FeedItem> {
            override fun onCompleted(flow: FeedItem?) {
                if (activity == null) return
                if (flow != null) BinderNavigator.navigateToFlowWithKeyboard(context, flow, false)
            }

            override fun onError(code: Int, message: String) {
                Log.e("ActionsFragment", "fetchFlow: errorCode={}, message={}", code, message)
            }
        })
    }

    fun openSignature(file: SignatureFile) {
        // Opens the file inside the current board, using the binder's objectId.
        BinderNavigator.navigateToBinderFile(context, binder?.objectId, file)
    }

    /**
     * A plain list adapter for the sort popup. Each row shows a title and shows a check icon only
     * for the row that is selected.
     */
    class PopupMenuAdapter(
        private var context: Context,
        private var menuDataList: MutableList<MenuData>
    ) : BaseAdapter() {

        /**
         * Two MenuData values are equal when both title and checked state match, and hashCode
         * combines the same two fields, so the two stay consistent.
         */
        class MenuData(private var title: String, private var isChecked: Boolean) {

            fun getTitle(): String {
                return title
            }

            fun isChecked(): Boolean {
                return isChecked
            }

            override fun equals(o: Any?): Boolean {
                if (this === o) {
                    return true
                }
                if (o !is MenuData) {
                    return false
                }

                if (title != o.title) {
                    return false
                }
                return isChecked == o.isChecked
            }

            override fun hashCode(): Int {
                var result = title.hashCode()
                result = 31 * result + (if (isChecked) 1 else 0)
                return result
            }

            override fun toString(): String {
                return "MenuData(title=$title, isChecked=$isChecked)"
            }
        }

        override fun getCount(): Int {
            return menuDataList.size
        }

        override fun getItem(position: Int): MenuData {
            return menuDataList[position]
        }

        /**
         * Returns the position, which the sort menu's click handler turns into a SortOrder.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val data = menuDataList[position]
            val viewHolder: ViewHolder
            var itemView = convertView
            // Reuses a recycled row and its ViewHolder, kept in the view's tag, so findViewById
            // runs only when a row is first inflated.
            if (itemView == null) {
                val layoutInflater = LayoutInflater.from(context)
                itemView = layoutInflater.inflate(R.layout.item_action_sort_layout, parent, false)
                viewHolder = ViewHolder()
                viewHolder.mTitle = itemView.findViewById(R.id.item_sort_type_title)
                viewHolder.mCheckedIcon = itemView.findViewById(R.id.actions_sort_type_checked)
                itemView.tag = viewHolder
            } else {
                viewHolder = itemView.tag as ViewHolder
            }

            viewHolder.mTitle.text = data.getTitle()
            // The check icon is set on every bind, so a recycled row never keeps the previous
            // row's check mark.
            if (data.isChecked()) {
                viewHolder.mCheckedIcon.visibility = View.VISIBLE
            } else {
                viewHolder.mCheckedIcon.visibility = View.GONE
            }

            return itemView!!
        }

        class ViewHolder {
            lateinit var mTitle: TextView
            lateinit var mCheckedIcon: ImageView
        }
    }

    companion object
}
