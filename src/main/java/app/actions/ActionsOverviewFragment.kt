package app.actions

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.board.SessionManager
import app.callback.Callback
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.actions.ActionsFragment
import com.belrazo.util.Log
import core.AppContext
import app.binder.model.FeedItem
import org.parceler.Parcels
import app.search.BinderLoader
import todo.TodoDetailsFragment
import app.util.SharedPrefsUtils

class ActionsOverviewFragment : ActionsFragment() {

    /**
     * Assigned in onCreateOptionsMenu and null before the menu exists, so setFilterTitle changes
     * nothing on screen until then.
     */
    private var filterMenuItem: MenuItem? = null
    /**
     * Holds at most one loader reference; onActionSelected replaces it after cancelRequest, and
     * cancelRequest nulls it.
     */
    private var pendingRequest: BinderLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu is never called, and filterMenuItem stays null.
        setHasOptionsMenu(true)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Drops any loader still held when the fragment is destroyed.
        cancelRequest()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setHasOptionsMenu(true)
        
        // as? gives null for a host that is not an AppCompatActivity, so the title is skipped
        // instead of throwing.
        val activity = this.requireActivity() as? AppCompatActivity
        activity?.supportActionBar?.setTitle(R.string.Actions)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_overview_filter, menu)
        filterMenuItem = menu.findItem(R.id.menu_filter)
        // Starts with the plain title, enabled; onActivityResult, fillActionList and
        // showEmptyState later replace or disable it.
        setFilterTitle(getString(R.string.Filters), true)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_filter) {
            openFilterPicker()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openFilterPicker() {
        // The current filter ids go in under "mSelectedItems" so the picker can preselect them.
        // The answer arrives in onActivityResult under REQUEST_FILTER_ACTIONS.
        val args = Bundle().apply {
            putIntArray("mSelectedItems", getFilters())
        }
        DimenUtil.startFragmentForResult(context,
            this,
            REQUEST_FILTER_ACTIONS,
            MXStackActivity::class.java,
            ActionFilterFragment::class.java.name,
            args)
    }

    /**
     * Colour and enabled state always change together: colorPrimary when enabled, colorOnDisabled
     * when not, and 0 if the theme lacks the attribute. The span covers the whole title.
     */
    private fun setFilterTitle(title: String, enable: Boolean) {
        Log.d("ActionsFragment", "setFilterTitle: enable=$enable")
        val spannableString = SpannableString(title)
        val color = if (enable) {
            MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)
        } else {
            MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, 0)
        }
        spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length, 0)
        filterMenuItem?.title = spannableString
        filterMenuItem?.isEnabled = enable
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK answer to the filter request is handled, so a cancelled picker leaves
        // the filters and title as they were.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_FILTER_ACTIONS) {
            // The picker is expected to return an int array under "result"; the !! on the next
            // line relies on it.
            val selectedItems = data?.getIntArrayExtra("result")
            setFilters(selectedItems!!)
            val selectedFilters = getFilters()
            // Example: the picker returns [2, 5]. They are stored, the size is 2, the title
            // becomes Filters_x formatted with 2, and actions are fetched for those filters. An
            // empty array restores the plain title and refreshes without filters.
            if (selectedFilters!!.isNotEmpty()) {
                val title = getString(R.string.Filters_x, selectedFilters.size)
                setFilterTitle(title, true)
                presenter.fetchActions(getFilters())
            } else {
                setFilterTitle(getString(R.string.Filters), true)
                presenter.refresh()
            }
        }
    }

    override fun onMoreClicked() {
        // Sets the base class's needs-load flag before leaving the screen, as onActionSelected
        // also does.
        setNeedsLoad(true)
        DimenUtil.startFragment(this.getHostActivity(),
            MXStackActivity::class.java,
            ActionEntityFragment::class.java,
            arguments)
    }

    override fun onActionSelected(actionEntity: ActionEntity) {
        setNeedsLoad(true)

        // When offline, nothing is loaded. The dialog's Retry calls this method again with the
        // same entity, and the return comes before any HUD or loader is created.
        if (!UiUtils.isNetworkConnected(context)) {
            showNoInternetDialog { _, _ -> retryEntity(this, actionEntity) }
            return
        }

        // Dismissing the HUD cancels the loader, so closing it abandons the request.
        ProgressHudManager.showProgress(context, true) {
            cancelRequestOnDismiss(this)
        }

        // Drops the previous selection's loader before pendingRequest is overwritten, so only the
        // latest one is kept.
        cancelRequest()

        var entityType = "signature"
        var sequence: Long = 0
        val entity = actionEntity.entity

        when (entity) {
            is SignatureFile -> sequence = entity.sequence
            is BinderTodo -> {
                sequence = entity.sequence
                entityType = "todo"
            }
            is BinderTransaction -> {
                sequence = entity.sequence
                entityType = "transaction"
            }
        }

        // With a null binderId no loader is built, pendingRequest becomes null and the load call
        // below does nothing.
        pendingRequest = actionEntity.binderId?.let { binderId ->
            BinderLoader(binderId, entityType, sequence, object : Callback<EntityBase?> {
                override fun onCompleted(result: EntityBase?) {
                    // Clears pendingRequest first, then hides the HUD, so a later HUD dismissal
                    // has no loader left to cancel.
                    onRequestFinished(this@ActionsOverviewFragment)
                    ProgressHudManager.dismiss()
                    if (result != null) {
                        // A loaded entity is only opened when the sync manager also knows its
                        // binder locally. Otherwise the user sees the content-removed dialog.
                        val manager = SessionManager.getInstance().syncManager
                        val binder = manager.findBinder(actionEntity.binderId!!)
                        if (binder == null) {
                            showContentRemovedDialogFor(this@ActionsOverviewFragment)
                        } else {
                            val navBinder = BinderObject(actionEntity.binderId)
                            when (result) {
                                is SignatureFile -> {
                                    // Navigation uses the action entity's sequence, not the loaded
                                    // file's. With a null sequence nothing opens.
                                    val seq = actionEntity.sequence
                                    val seqLong = seq?.toLong()
                                    seqLong?.let {
                                        BinderNavigator.navigateToBinderFileAtTag(context,
                                            actionEntity.binderId,
                                            result,
                                            6,
                                            it)
                                    }
                                }
                                is BinderTodo -> {
                                    val args = Bundle()

                                    val todo = BinderTodoVO()
                                    todo.copyFrom(actionEntity.entity as BinderTodo)
                                    args.putParcelable("BinderTodoVO",
                                        Parcels.wrap(todo))

                                    // Start tag 4 here, against 5 in ShowDetailsCallback.
                                    // feed_sequence is added only when the action carries a
                                    // sequence.
                                    args.putInt("arg_start_from_tag", 4)
                                    val seqObj = actionEntity.sequence
                                    if (seqObj != null) {
                                        args.putLong("feed_sequence", seqObj.toLong())
                                    }
                                    args.putBoolean("extra_need_clear_focus_for_edittext",
                                        true)

                                    DimenUtil.startFragmentWithTag(getHostActivity(),
                                        MXStackActivity::class.java,
                                        TodoDetailsFragment::class.java.name,
                                        args,
                                        "TodoDetailsFragment")
                                }
                                is BinderTransaction -> {
                                    (presenter as ActionsPresenterContract).fetchTransaction(result,
                                        ShowDetailsCallback(this@ActionsOverviewFragment,
                                            actionEntity))
                                }
                            }
                        }
                    } else {
                        // A null result is handled the same way as an unknown binder.
                        showContentRemovedDialogFor(this@ActionsOverviewFragment)
                    }
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    onRequestFinished(this@ActionsOverviewFragment)
                    ProgressHudManager.dismiss()
                    // For error code 3000, connectivity decides the dialog: online gets the
                    // generic error dialog and offline the no-internet one. Every other code gets
                    // the generic error dialog. Each Retry reruns onActionSelected with the
                    // captured actionEntity.
                    when (errorCode) {
                        3000 -> {
                            if (UiUtils.isNetworkConnected(AppContext.getAppContext())) {
                                showErrorDialogFor(this@ActionsOverviewFragment,
                                    DialogInterface.OnClickListener { _, _ ->
                                        retryOnNetworkError(this@ActionsOverviewFragment)
                                    })
                            } else {
                                showNoInternetDialogFor(this@ActionsOverviewFragment,
                                    DialogInterface.OnClickListener { _, _ ->
                                        retryOnOtherError(this@ActionsOverviewFragment)
                                    })
                            }
                        }
                        else -> {
                            showErrorDialogFor(this@ActionsOverviewFragment,
                                DialogInterface.OnClickListener { _, _ ->
                                    retryOnError(this@ActionsOverviewFragment)
                                })
                        }
                    }
                }

                // All three retry helpers do the same thing: they reselect the captured entity on
                // the given fragment.
                private fun retryOnNetworkError(fragment: ActionsOverviewFragment) {
                    fragment.onActionSelected(actionEntity)
                }

                private fun retryOnOtherError(fragment: ActionsOverviewFragment) {
                    fragment.onActionSelected(actionEntity)
                }

                private fun retryOnError(fragment: ActionsOverviewFragment) {
                    fragment.onActionSelected(actionEntity)
                }
            })
        }

        // Starts the load. The callbacks above end it through onRequestFinished.
        pendingRequest?.load()
    }

    override fun fillActionList(entities: MutableList<ActionEntity>, yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, addedPrevious: Boolean) {
        // The guide preference defaults to true, so a fresh install shows the guide.
        val showHelp = SharedPrefsUtils.get(context, "show_action_overview_guide_message", true) as Boolean
        val fils = this.getFilters()
        // A null filter array counts as no filters. Example: the preference is true and the
        // filters are [] or null, so the guide shows; with filters [3] it does not.
        val showGuide = showHelp && (fils?.isEmpty() ?: true)

        // Disables the filter menu when no filter is active and both the your-turn and pending
        // lists are empty.
        if ((fils == null || fils.isEmpty()) && yourTurns.isEmpty() && pendingActions.isEmpty()) {
            setFilterTitle(this.getString(R.string.Filters), false)
        }

        Log.d("ActionsFragment", "preloadData: showGuide=$showGuide")

        if (showGuide) {
            // The guide is appended at the end of entities as an entry of type "guide" with null
            // binder and entity.
            entities.add(ActionEntity(null, null, "guide"))
        }
    }

    override fun showEmptyState() {
        // The filter menu is disabled whenever the empty state shows.
        setFilterTitle(getString(R.string.Filters), false)


        // The cast needs the empty view to sit in a ConstraintLayout. Assigning layoutParams back
        // makes the new margins take effect.
        val emptyViewLayoutParams = getEmptyView().layoutParams as ConstraintLayout.LayoutParams
        emptyViewLayoutParams.setMargins(AppContext.getDimenPx(R.dimen.margin_padding_50),
            AppContext.getDimenPx(R.dimen.dimen_172),
            AppContext.getDimenPx(R.dimen.margin_padding_50),
            0)
        getEmptyView().layoutParams = emptyViewLayoutParams

        getEmptyTitle().text = this.getString(R.string.No_Actions)
        getEmptySubtitle().text = this.getString(R.string.View_and_track_the_progress_of_all_your_actions_from_here)
    }

    /**
     * Does nothing when no loader is held. Otherwise it calls cleanup5 on the loader and forgets
     * it.
     */
    private fun cancelRequest() {
        pendingRequest?.let {
            it.cleanup5()
            pendingRequest = null
        }
    }

    private fun showNoInternetDialog(listener: DialogInterface.OnClickListener) {
        // A detached fragment has a null context, so no dialog is built or shown. The same holds
        // for the two dialogs below.
        val dialog = context?.let { ColoredAlertDialogBuilder(it) }
        // Dismiss has a null listener and only closes. Retry runs the caller's listener.
        dialog?.setTitle(R.string.No_Internet_Connection)?.setMessage(R.string.Please_try_again_once_you_have_a_network_connection)?.setNegativeButton(R.string.Dismiss,
            null as DialogInterface.OnClickListener?)?.setPositiveButton(R.string.Retry,
            listener)
        dialog?.show()
    }

    private fun showContentRemovedDialog() {
        val dialog = context?.let { ColoredAlertDialogBuilder(it) }
        dialog?.setTitle(R.string.No_longer_exists)?.setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)?.setPositiveButton(R.string.Dismiss,
            null as DialogInterface.OnClickListener?)
        dialog?.show()
    }

    private fun showErrorDialog(listener: DialogInterface.OnClickListener) {
        val dialog = context?.let { ColoredAlertDialogBuilder(it) }
        dialog?.setTitle(R.string.Something_went_wrong)
            ?.setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
            ?.setNegativeButton(R.string.Dismiss, null)
            ?.setPositiveButton(R.string.Retry, listener)
        dialog?.show()
    }

    /**
     * A nested class, not an inner one, so it reaches the fragment through an explicit reference.
     * It finishes the transaction path by opening the flow for the fetched feed item.
     */
    class ShowDetailsCallback(
        private val fragment: ActionsOverviewFragment,
        private val actionEntity: ActionEntity
    ) : Callback<FeedItem> {

        override fun onCompleted(feedItem: FeedItem?) {
            // Stops when the fragment no longer has a host activity.
            fragment.getHostActivity() ?: return

            val args = Bundle().apply {
                putInt("arg_start_from_tag", 5)
                actionEntity.sequence?.let {
                    putLong("feed_sequence", it.toLong())
                }
            }

            BinderNavigator.navigateToFlowDefault(fragment.context,
                feedItem,
                args
            )
        }

        /**
         * Retry reruns the whole selection, loader included, not only the transaction fetch.
         */
        override fun onError(errorCode: Int, errorMsg: String) {
            showErrorDialogFor(fragment,
                DialogInterface.OnClickListener { _, _ ->
                    retryEntity(fragment, actionEntity)
                })
        }
    }

    /**
     * Static helpers that forward to the fragment's private members, so callbacks and listeners
     * can call them with an explicit fragment.
     */
    companion object {
        /**
         * Matched in onActivityResult to recognise the filter picker's answer.
         */
        private const val REQUEST_FILTER_ACTIONS = 2021

        private fun retryEntity(fragment: ActionsOverviewFragment, actionEntity: ActionEntity) {
            fragment.onActionSelected(actionEntity)
        }

        private fun cancelRequestOnDismiss(fragment: ActionsOverviewFragment) {
            fragment.cancelRequest()
        }

        private fun onRequestFinished(fragment: ActionsOverviewFragment) {
            fragment.cancelRequest()
        }

        private fun showNoInternetDialogFor(fragment: ActionsOverviewFragment, listener: DialogInterface.OnClickListener) {
            fragment.showNoInternetDialog(listener)
        }

        private fun showContentRemovedDialogFor(fragment: ActionsOverviewFragment) {
            fragment.showContentRemovedDialog()
        }

        private fun showErrorDialogFor(fragment: ActionsOverviewFragment, listener: DialogInterface.OnClickListener) {
            fragment.showErrorDialog(listener)
        }
    }
}
