/*
 * Displays completed actions in a RecyclerView, either for one binder taken from the arguments or,
 * with the overview flag, with no binder at all. onCreate resolves the Binder2 and gives it to
 * ActionsCompletedPresenterImpl, and onViewCreated wires the views and attaches this fragment as
 * the presenter's view. onResume then starts the first sorted load, once only. Results arrive in
 * showActionEntities, which replaces the adapter contents or shows the empty layout. The filter
 * menu item, visible only in overview mode, opens a filter screen for a result, and the returned
 * ids in filters steer later loads and the empty text.
 */
package app.actions

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.client.SortOrder
import app.binder.model.FeedItem
import app.callback.Callback
import app.callback.ProfileInteractorImpl
import app.deeplink.SortOrderStore
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import core.AppContext
import org.parceler.Parcels
import todo.TodoDetailsFragment

/**
 * Shows completed actions, either of one binder or, from overview, of all binders.
 */
open class ActionsCompletedFragment : PresenterFragment<ActionEntityPresenter>(), ActionEntityView,
    ActionsAdapter.ActionListener2 {
    /**
     * Set in onViewCreated; like the other lateinit views, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var emptyView: View
    lateinit var adapter: ActionsAdapter
    /**
     * Stays null in overview mode, or when the arguments hold neither a binder id nor a
     * UserBinderVO; the presenter then picks the overview interactor.
     */
    private var binder: Binder2? = null
    private lateinit var toolbar: Toolbar

    /**
     * Assigned in onCreateOptionsMenu; every updateFilterMenu call depends on it being set.
     */
    private lateinit var filterMenu: MenuItem
    /**
     * Null until a filter result returns; a non-empty array marks an active filter, which skips
     * the onResume load and changes the empty text. It is also sent back to the filter screen as
     * the current selection.
     */
    private var filters: IntArray? = null

    private lateinit var emptyText: AppCompatTextView
    private lateinit var loadingView: View
    /**
     * Makes the onResume load run once; it is protected in an open class, so subclasses can reset
     * it to force another load.
     */
    protected var shouldLoad: Boolean = true

    /**
     * Looks up the user's stored order for this binder's boardId and maps it, e.g.
     * "actions_due_date" gives DUE_DATE. Any other stored value, or no stored entry, gives
     * CREATION_TIME. In overview mode the boardId passed is null.
     */
    private val sortType: SortOrder
        get() {
            SortOrderStore.getUserOrder(ProfileInteractorImpl.getInstance().binderInfo.userId)?.getBinderOrders(
                binder?.boardId
            )?.actionsOrder?.orderBy?.let {
                when (it) {
                    "actions_alphabet" -> {
                        return SortOrder.ALPHABETICALLY
                    }
                    "actions_due_date" -> {
                        return SortOrder.DUE_DATE
                    }
                    else -> {
                        return SortOrder.CREATION_TIME
                    }
                }
            }
            return SortOrder.CREATION_TIME
        }

    /**
     * The cast needs an AppCompatActivity host, and the non-null assertion needs an action bar
     * after setSupportActionBar; the up arrow is handled as android.R.id.home in
     * onOptionsItemSelected.
     */
    private fun setupToolbar() {
        activity?.let {
            (it as AppCompatActivity).setSupportActionBar(toolbar)
            val supportActionBar = it.supportActionBar!!
            supportActionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * False when there are no arguments or the key is absent.
     */
    private val isFromOverview: Boolean
        get() = if (arguments != null) requireArguments().getBoolean("arg_is_from_overview", false) else false

    /**
     * Picks a screen by the entity's runtime type; a null entity or any other type does nothing.
     */
    override fun onActionSelected(actionEntity: ActionEntity) {
        val entity = actionEntity.entity
        if (entity is TaskEntity) {
            openTodo(entity)
        } else if (entity is BinderTransaction) {
            openTransaction(entity)
        } else if (entity is SignatureFile) {
            openSignature(entity)
        }
    }

    /**
     * Tints the whole title with colorPrimary when enabled and colorOnDisabled otherwise, falling
     * back to transparent if the attribute does not resolve, and disables the item so a greyed
     * title cannot be tapped.
     */
    private fun updateFilterMenu(title: String, enabled: Boolean) {
        val spannable = SpannableString(title)
        spannable.setSpan(
            ForegroundColorSpan(
                if (enabled) MaterialColors.getColor(
                    requireContext(),
                    R.attr.colorPrimary, Color.TRANSPARENT
                ) else MaterialColors.getColor(
                    requireContext(),
                    R.attr.colorOnDisabled, Color.TRANSPARENT
                )
            ), 0, spannable.length, 0
        )
        filterMenu.isEnabled = enabled
        filterMenu.title = spannable
    }

    /**
     * Handles request 2021 started from the filter menu. The non-null assertion throws if the
     * intent is null or lacks "result". With 3 ids the title becomes Filters_x with 3 and the
     * presenter filters by those ids; an empty array restores the plain label and reloads without
     * a filter through showEmptyState.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and other request codes are ignored, so filters keeps its previous
        // value.
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == 2021) {
            filters = data?.getIntArrayExtra("result")!!
            if (filters?.isNotEmpty() == true) {
                val filterText =
                    AppContext.getString(R.string.Filters_x, filters!!.size)
                updateFilterMenu(filterText, true)
                presenter.selectIds(filters)
            } else {
                val filterText = AppContext.getString(R.string.Filters)
                updateFilterMenu(filterText, true)
                presenter.showEmptyState()
            }
        }
    }

    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu to run. A non-empty "binder_id" wins
     * over the parcelled UserBinderVO, and the overview flag skips both. The presenter is created
     * after the binder is resolved because setData picks the interactor from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (arguments != null && !isFromOverview) {
            val argumentBinderId = requireArguments().getString("binder_id")
            if (!TextUtils.isEmpty(argumentBinderId)) {
                binder = Binder2()
                binder!!.objectId = argumentBinderId
            } else {
                val todoBinder =
                    Parcels.unwrap<UserBinderVO>(requireArguments().getParcelable("UserBinderVO"))
                if (todoBinder != null) {
                    val userBinder = todoBinder.toUserBinder()
                    binder = Binder2()
                    binder!!.objectId = userBinder.boardId
                }
            }
        }
        presenter = ActionsCompletedPresenterImpl()
        presenter.setData(binder)
    }

    /**
     * The item is hidden unless the screen comes from overview, and it starts enabled with the
     * plain "Filters" title.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_overview_filter, menu)
        filterMenu = menu.findItem(R.id.menu_filter)
        filterMenu.isVisible = isFromOverview
        val filterText = AppContext.getString(R.string.Filters)
        updateFilterMenu(filterText, true)
    }

    /**
     * Both branches still fall through to the super call. The filter branch passes the current
     * filters, which may be null, as "mSelectedItems" under request code 2021, the code
     * onActivityResult checks.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.finish()
        } else if (item.itemId == R.id.menu_filter) {
            val bundle = Bundle()
            bundle.putIntArray("mSelectedItems", filters)
            DimenUtil.startStackActivityForResult(
                context,
                this,
                2021,
                MXStackActivity::class.java,
                ActionFilterFragment::class.java.name,
                bundle
            )
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * With an active filter it returns early and shouldLoad stays true, so each later resume
     * checks again. Otherwise it runs sortActions with the stored order, then reloadActions, and
     * clears the flag so later resumes do not reload.
     */
    override fun onResume() {
        super.onResume()
        if (shouldLoad) {
            if (filters?.isNotEmpty() == true) {
                return
            }
            presenter.showResult(sortType)
            presenter.showEmptyState()
            shouldLoad = false
        }
    }

    /**
     * attachView comes last, so presenter callbacks that touch the views find them already
     * initialized.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar()
        emptyView = view.findViewById<View>(R.id.layout_empty)
        emptyText = view.findViewById<AppCompatTextView>(R.id.completed_empty_textview)
        loadingView = view.findViewById<View>(R.id.loading_progressbar)
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        adapter = ActionsAdapter(context).also {
            it.setListener(this)
        }
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The check runs only when scrolling settles, so at most one reload is asked for
                // per scroll gesture.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager =
                        recyclerView.layoutManager as LinearLayoutManager?
                            ?: return
                    // With 20 items and index 19 visible, 19 + 1 == 20 triggers presenter.reload,
                    // which calls the interactor's loadMore. An empty list gives -1, so 0 == 0
                    // also triggers it.
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // Load more once the last item has been scrolled into view
                    if (recyclerView.layoutManager != null && lastVisibleItem + 1 == recyclerView.layoutManager!!.itemCount) {
                        presenter.reload()
                    }
                }
            }
        })
        presenter.attachView(this)
    }

    /**
     * Any result first hides the spinner. An empty list swaps in the empty layout, with text
     * chosen by whether a filter is active; without a filter the filter item is also greyed out.
     * Otherwise the adapter contents are fully replaced and redrawn.
     */
    override fun showActionEntities(
        completedActions: MutableList<ActionEntity>,
        hasMore: Boolean
    ) {
        hideProgress()
        if (completedActions.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            if (filters?.isNotEmpty() == true) {
                emptyText.setText(R.string.Change_your_filter_settings_to_see_more_actions)
            } else {
                val filterText = AppContext.getString(R.string.Filters)
                updateFilterMenu(filterText, false)
                emptyText.setText(R.string.All_completed_actions_will_appear_here)
            }
        } else {
            // Appends a "load_more" placeholder to the caller's list, so the adapter gets one more
            // row than there are results.
            if (hasMore) {
                completedActions.add(
                    ActionEntity(null, null, "load_more", null)
                )
            }
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            adapter.entities.clear()
            adapter.entities.addAll(completedActions)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_actions_completed, container, false)
    }

    /**
     * Left empty; more rows are requested through the scroll listener instead.
     */
    override fun onMoreClicked() {}

    fun openTodo(todo: TaskEntity) {
        val bundle = Bundle()
        val binderTodoVO = BinderTodoVO()
        binderTodoVO.copyFrom(todo)
        bundle.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO))
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true)
        DimenUtil.startStackActivity(
            activity, MXStackActivity::class.java, TodoDetailsFragment::class.java.name, bundle, "TodoDetailsFragment"
        )
    }

    /**
     * The presenter fetches the feed item asynchronously. If the fragment has lost its activity by
     * then, navigation is skipped; a null item is ignored, and errors are only logged.
     */
    fun openTransaction(transaction: BinderTransaction) {
        presenter?.openTransaction(transaction, object : Callback<FeedItem> {
            override fun onCompleted(d: FeedItem?) {
                if (activity == null) {
                    return
                }
                d?.let {
                    BinderNavigator.navigateToFlowWithKeyboard(context, d, false)
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    TAG,
                    "fetchFlow: errorCode={}, message={}",
                    errorCode,
                    message
                )
            }
        })
    }

    /**
     * Uses this screen's binder id, which is null in overview mode.
     */
    fun openSignature(signatureFile: SignatureFile) {
        BinderNavigator.navigateToBinderFile(
            context,
            binder?.objectId, signatureFile
        )
    }

    override fun hideProgress() {
        loadingView.visibility = View.GONE
    }

    override fun showProgress() {
        loadingView.visibility = View.VISIBLE
    }

    companion object {
        private const val TAG = "ActionsCompletedFragment"
    }
}
