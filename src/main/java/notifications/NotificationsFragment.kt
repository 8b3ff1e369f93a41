/*
 * Shows the user's notifications in a RecyclerView, with an empty-state layout and a toolbar
 * "Dismiss All" item whose colour and enabled state follow how many real entries are listed. The
 * fragment is the view the NotificationsPresenter pushes list changes into, and the
 * NotificationAdapter listener whose tap callbacks it turns into presenter calls, new screens or
 * dialogs. The presenter is created in onCreate, but it is attached only in onViewCreated, after
 * the adapter exists. A guide flag kept in shared preferences is shared with the adapter. While
 * that flag is true, one adapter entry is left out of the count, and the flag is carried through
 * the saved-instance bundle.
 */
package notifications

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.AppContext
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import app.binder.model.FeedItem
import app.binder.model.NotificationEntity
import app.binder.model.TeamGroup
import app.binder.model.UserRelation
import app.util.SharedPrefsUtils

class NotificationsFragment : PresenterFragment<NotificationsPresenter>(), NotificationView, NotificationAdapter.NotificationListener {
    lateinit var mToolbar: Toolbar
    /**
     * Restored from the bundle; when true, onDestroyView skips presenter.refreshList().
     * onSaveInstanceState always stores true, so every restored instance has it set.
     */
    private var statusChanged = false
    /**
     * Null until onCreateOptionsMenu finds the menu item; until then updateDismissAllItem does
     * nothing.
     */
    private var dismissAllItem: MenuItem? = null
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: NotificationAdapter
    lateinit var mEmpty: ConstraintLayout
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.notifications_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copies the saved guide flag back into shared preferences, defaulting to true, so
        // displayedCount reads the same value it had before the state was saved.
        if (savedInstanceState != null) {
            SharedPrefsUtils.put(getContext(),
                    NotificationAdapter.GuideSettings.getGuideKey,
                    savedInstanceState.getBoolean(NotificationAdapter.GuideSettings.getGuideKey, true))
            statusChanged = savedInstanceState.getBoolean(KEY_STATUS_CHANGED, false)
        }
        setHasOptionsMenu(true)
        // A new presenter is made on every onCreate, but attachView waits for onViewCreated.
        presenter = NotificationsPresenter()
        presenter.setData(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reads the preference with the same true default used elsewhere, so a missing value is
        // saved as "guide on".
        val guide = SharedPrefsUtils.get(getContext(),
                NotificationAdapter.GuideSettings.getGuideKey, true)
        outState.putBoolean(NotificationAdapter.GuideSettings.getGuideKey, guide)
        outState.putBoolean(KEY_STATUS_CHANGED, true) // set true when save instance stated
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mToolbar = view.findViewById(R.id.toolbar)
        setupToolbar()
        mEmpty = view.findViewById(R.id.action_item_empty)
        mRecyclerView = view.findViewById(R.id.notifications_recyclerview)
        // The adapter and its listener are set before attachView, so view callbacks made after
        // attaching find every lateinit field set. updateEmptyState reads mAdapter, mRecyclerView
        // and mEmpty.
        mRecyclerView.setLayoutManager(LinearLayoutManager(getContext()))
        mAdapter = NotificationAdapter(requireContext())
        mAdapter.listener = this
        mRecyclerView.setAdapter(mAdapter)
        presenter.attachView(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_content_library_sent, menu)
        dismissAllItem = menu.findItem(R.id.menu_content_library_esign_next)
        // Colours the freshly inflated item from the current count, because earlier
        // updateEmptyState calls had no item to update.
        updateDismissAllItem(displayedCount > 0)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // when the empty view is hidden, turn the guide off
        if (mEmpty.getVisibility() != View.VISIBLE) {
            // Once the guide flag is false, displayedCount counts every adapter entry.
            SharedPrefsUtils.put(getContext(), NotificationAdapter.GuideSettings.getGuideKey, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // no refresh when the fragment was restored from a saved state
        if (!statusChanged) presenter.refreshList()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        // Up navigation finishes the host activity and consumes the event. The dismiss-all item
        // opens its dialog and then still falls through to super.
        if (id == android.R.id.home) {
            val activity: Activity? = getActivity()
            if (activity != null) {
                activity.finish()
            }
            return true
        } else if (id == R.id.menu_content_library_esign_next) {
            showDismissAllDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        val activity: Activity? = getActivity()
        if (activity != null) {
            // The cast assumes an AppCompatActivity host. The `!!` relies on setSupportActionBar
            // having just installed mToolbar as the action bar.
            val actionBarActivity = activity as AppCompatActivity
            actionBarActivity.setSupportActionBar(mToolbar)
            val actionBar = actionBarActivity.getSupportActionBar()
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun showDismissAllDialog() {
        // When the fragment has no context, the safe-call chain yields null and no dialog is
        // shown. Cancel passes a null listener, so it only closes the dialog.
        context?.let { ColoredAlertDialogBuilder(it) }
                ?.setTitle(R.string.Dismiss_all_notifications)
                ?.setMessage(R.string.You_cannot_undo_this_action)
                ?.setNegativeButton(R.string.Cancel, null)
                ?.setPositiveButton(R.string.Dismiss_All, DialogInterface.OnClickListener { dialog: DialogInterface, witch: Int -> presenter.hideLoading() })
                ?.show()
    }

    /**
     * One error dialog serves every failure case. isNetworkError picks both the title and the
     * message, Retry runs the caller's listener, and Dismiss just closes the dialog.
     */
    private fun showErrorDialog(listener: DialogInterface.OnClickListener, isNetworkError: Boolean) {
        val title: String = if (isNetworkError) {
            AppContext.getString(R.string.No_Internet_Connection)
        } else {
            AppContext.getString(R.string.Something_went_wrong)
        }
        val message: String = if (isNetworkError) {
            AppContext.getString(R.string.Please_try_again_once_you_have_a_network_connection)
        } else {
            AppContext.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        }
        ColoredAlertDialogBuilder(context!!)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, listener)
                .show()
    }

    /**
     * The dialog is not cancelable, so Dismiss is the only way out. Dismiss always asks the
     * presenter to dismiss the notification whose content is missing.
     */
    private fun showContentMissingDialog2(signature: NotificationEntity) {
        context?.let { ColoredAlertDialogBuilder(it) }
                ?.setTitle(R.string.No_longer_exists)
                ?.setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)
                ?.setCancelable(false)
                ?.setNegativeButton(R.string.Dismiss, DialogInterface.OnClickListener { dialog: DialogInterface, which: Int -> presenter.dismissNotification(signature) })
                ?.show()
    }

    /**
     * The span covers the whole title, so the text colour matches the enabled state: colorPrimary
     * when enabled, colorOnDisabled when not. A colour attribute that does not resolve falls back
     * to 0.
     */
    private fun updateDismissAllItem(enabled: Boolean) {
        if (dismissAllItem != null) {
            val dismissAllString = SpannableString(AppContext.getString(R.string.Dismiss_All))
            dismissAllString.setSpan(
                    ForegroundColorSpan(
                            if (enabled) MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0) else MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, 0)
                    ),
                    0,
                    dismissAllString.length,
                    0
            )
            dismissAllItem?.setEnabled(enabled)
            dismissAllItem?.setTitle(dismissAllString)
        }
    }

    private fun updateEmptyState() {
        // The test uses <= 0 because displayedCount can be negative. With the guide on and an
        // empty adapter the count is -1, and with the guide on and one entry it is 0; both show
        // the empty layout.
        if (displayedCount <= 0) {
            mRecyclerView.setVisibility(View.GONE)
            mEmpty.setVisibility(View.VISIBLE)
            updateDismissAllItem(false)
        } else {
            mRecyclerView.setVisibility(View.VISIBLE)
            mEmpty.setVisibility(View.GONE)
            updateDismissAllItem(true)
        }
    }

    /**
     * Count of real notifications. For example, 4 adapter entries with the guide flag true gives
     * 3, and with it false gives 4. Each read hits shared preferences.
     */
    private val displayedCount: Int
        get() {
            var count: Int = mAdapter.notifications.size
            val guide = SharedPrefsUtils.get(getContext(), NotificationAdapter.GuideSettings.getGuideKey, true)
            if (guide) {
                count -= 1 // ignore guide tip count
            }
            return count
        }

    /**
     * add Notifications and update the list ui
     */
    override fun addNotifications(userNotifications: List<NotificationEntity>) {
        // Each list change from the presenter is followed by updateEmptyState, which keeps the
        // empty layout and the Dismiss All item in step with the adapter.
        mAdapter.addNotifications(userNotifications)
        updateEmptyState()
    }

    /**
     * A team the presenter cannot find is treated as deleted content, and the missing-content
     * dialog dismisses the notification.
     */
    override fun openTeam(teamId: String, userNotification: NotificationEntity) {
        val team: TeamGroup? = presenter.getTeam(teamId)
        team?.let {
            startActivity(TeamProfileDetailsActivity.createIntent(activity, team))
        } ?: run {
            showContentMissingDialog2(userNotification)
        }
    }

    /**
     * There are three outcomes. An unknown user gets the missing-content dialog, a user with an
     * existing binder opens that chat, and any other user opens the profile screen.
     */
    override fun openRelation(relation: UserRelation, userNotification: NotificationEntity) {
        val userAPIObject = presenter.findRelation(relation.getUserId())
        if (userAPIObject == null) {
            showContentMissingDialog2(userNotification)
        } else {
            val binder: UserBinder? = presenter.getBinderForRelation(relation)
            if (binder != null) {
                MepClient.openChat(binder.boardId, 0, null)
            } else {
                startActivity(ProfileDetailsActivity.createIntent(activity, relation))
            }
        }
    }

    /**
     * remove notifications from the list and update the ui
     *
     * @param userNotifications notifications should be remove
     */
    override fun removeNotifications(userNotifications: List<NotificationEntity>) {
        mAdapter.removeNotifications(userNotifications)
        updateEmptyState()
    }

    override fun openTransaction(transaction: BinderTransaction, userNotification: NotificationEntity) {
        presenter.openBinderTransfer(transaction, userNotification)
    }

    /**
     * show notifications
     *
     * @param userNotifications notifications source
     */
    override fun updateNotifications(userNotifications: List<NotificationEntity>) {
        mAdapter.setNotifications(userNotifications)
        updateEmptyState()
    }

    /**
     * clear all notifications in the list and update ui
     */
    override fun clearNotifications(userNotifications: List<NotificationEntity>) {
        mAdapter.sortNotifications()
    }

    override fun openSignature(signature: SignatureFile, userNotification: NotificationEntity) {
        presenter.openBinderTransfer(signature, userNotification)
    }

    override fun showContentMissingDialog(userNotification: NotificationEntity) {
        showContentMissingDialog2(userNotification)
    }

    /**
     * open the file
     *
     * @param feed file
     */
    override fun showFile(feed: FeedItem?) {
        BinderNavigator.navigateToFlowWithKeyboard(getContext(), feed, false)
    }

    override fun openTodo(todo: TaskEntity, userNotification: NotificationEntity) {
        presenter.openBinderTransfer(todo, userNotification)
    }

    override fun openTransferredItem(userNotification: NotificationEntity) {
        presenter.openBinderTransfer(null, userNotification)
    }

    /**
     * Retry calls openBinderTransfer again with the same entity and notification, so the user can
     * repeat the open until it succeeds or they press Dismiss.
     */
    override fun confirmDeleteEntity(signature: EntityBase?, userNotification: NotificationEntity, networkError: Boolean) {
        showErrorDialog(
                DialogInterface.OnClickListener { dialog: DialogInterface, witch: Int -> presenter.openBinderTransfer(signature, userNotification) },
                networkError
        )
    }

    /**
     * Here Retry only calls presenter.hideLoading(); it starts no request.
     */
    override fun showNetworkErrorDialog(isNetworkError: Boolean) {
        showErrorDialog(
                DialogInterface.OnClickListener { dialog: DialogInterface, witch: Int -> presenter.hideLoading() },
                isNetworkError
        )
    }

    /**
     * Retry repeats the dismiss request for the same notification.
     */
    override fun showRetryDeleteDialog(userNotification: NotificationEntity, networkError: Boolean) {
        showErrorDialog(
                DialogInterface.OnClickListener { dialog: DialogInterface, witch: Int -> presenter.dismissNotification(userNotification) },
                networkError
        )
    }

    /**
     * A dismiss request from the adapter goes straight to the presenter; the list changes only
     * when the presenter calls back.
     */
    override fun dismissNotification(userNotification: NotificationEntity) {
        presenter.dismissNotification(userNotification)
    }

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores the statusChanged flag.
         */
        private const val KEY_STATUS_CHANGED = "is_status_changed"
    }
}
