/*
 * Lets the user pick assignees for an action from a member list, then either saves an existing
 * action or opens a preview of a new one. onCreateOptionsMenu adds a Next or Save toolbar item,
 * its enabled state is refreshed after each toggle, and pressing it runs performNext, which copies
 * the selection into the shared ActionViewModel. viewModel is lateinit and must be assigned before
 * onViewCreated reads it. When the model has a transaction, the fragment observes commit state and
 * errors to show progress, close the activity or report a failure. For a NewTodoViewModel the list
 * gains an Unassigned row at the top and some external users are refused.
 */
package action

import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.R
import app.binder.model.BoardUser
import app.selectmembers.SelectMembersFragment
import app.selectmembers.SelectMembersView
import app.ui.datetime.NewTodoViewModel

class MemberSelectFragment : SelectMembersFragment() {

    /**
     * Set in onCreateOptionsMenu and null before the menu exists, so every use is a safe call.
     */
    private var actionItem: MenuItem? = null

    lateinit var viewModel: ActionViewModel

    /**
     * COMMITTING swaps the item for a progress view, COMMITTED closes the activity, and FAILED
     * restores the item; a null or any other state changes nothing.
     */
    private fun onSaveStateChanged(status: CommitStatus?) {
        when (status) {
            CommitStatus.COMMITTING -> {
                actionItem?.setActionView(R.layout.toolbar_item_progress)
            }
            CommitStatus.COMMITTED -> {
                requireActivity().finish()
            }
            CommitStatus.FAILED -> {
                actionItem?.setActionView(null)
            }
            else -> {
            }
        }
    }

    private fun performNext() {
        Log.d(
            TAG,
            "performNext: "
        )
        setSearchActive(false)
        val viewModel = this.viewModel
        // Assignees are rebuilt from scratch on each press, so an earlier press leaves no stale
        // members.
        viewModel.assignees.clear()
        val selectedUsers: List<BoardUser> = selectedMembers
        val selectedMemberList: MutableList<BoardUser> = ArrayList()
        for (member in selectedUsers) {
            if (!TextUtils.isEmpty(member.getObjectId())) {
                selectedMemberList.add(member)
            }
        }
        // The selection is copied into assignees only when at least one selected member has a
        // non-empty object id; otherwise assignees stays empty.
        if (selectedMemberList.isNotEmpty()) {
            viewModel.assignees.addAll(selectedMembers)
        }
        // onInitialize runs after assignees is filled, so it sees the new selection.
        viewModel.onInitialize()
        // With a transaction the edit is committed and the observers set up in onViewCreated react
        // to the result. Otherwise a preview fragment is added under the tag that onViewCreated
        // looks up, and the back stack returns here.
        if (viewModel.hasTransaction()) {
            viewModel.commit()
            Log.d(
                TAG,
                "performNext: saving changes..."
            )
        } else {
            Log.d(
                TAG,
                "performNext: opening preview..."
            )
            val fragmentManager: FragmentManager = getParentFragmentManager()
            fragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, ActionPreviewFragment.newInstance(this.viewModel), "action_preview_fragment")
                .addToBackStack(null)
                .commit()
        }
    }

    private fun showUnassignableDialog() {
        ColoredAlertDialogBuilder(requireContext()).apply {
            setTitle(R.string.Unable_to_assign)
            setMessage(R.string.This_todo_can_only_be_completed_by_internal_users)
            setPositiveButton(R.string.Dismiss, null)
        }.show()
    }

    private fun updateNextMenu(enabled: Boolean) {
        Log.d(
            TAG,
            "updateNextMenu: enabled=" + enabled
        )
        // The label is Save when editing and Next otherwise; MaterialColors falls back to 0 if the
        // theme lacks the colour attribute.
        val nextText: SpannableString =
            SpannableString(getString(if (viewModel.hasTransaction()) R.string.Save else R.string.Next))
        nextText.setSpan(
            ForegroundColorSpan(
                if (enabled) MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)
                else MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, 0)
            ),
            0,
            nextText.length,
            0
        )
        if (actionItem != null) {
            actionItem?.setEnabled(enabled)
            actionItem?.setTitle(nextText)
        }
    }

    override fun isSelectionChanged(): Boolean {
        if (viewModel is NewTodoViewModel) {
            return true
        }
        return super.isSelectionChanged()
    }

    override fun toggleMemberSelection(user: BoardUser?) {
        Log.d(
            TAG,
            "onListItemClick: "
        )
        val todo: Boolean = viewModel is NewTodoViewModel
        // The toggle is refused only for a NewTodoViewModel whose completable control is 10 and a
        // non-null external user. Every other case toggles the member and refreshes the menu.
        if (!(todo && (viewModel as NewTodoViewModel).getCompletableControl() == 10 && user != null && user.isExternal())) {
            super.toggleMemberSelection(user)
            updateNextMenu(isSelectionChanged())
            // Selecting a team that cannot be deselected also hides the keyboard; both paths
            // return without showing the dialog.
            if (user != null && user.isTeam() && !canDeselect()) {
                UiUtils.hideKeyboard(requireActivity(), requireView())
                return
            }
            return
        }
        Log.d(TAG, "onListItemClick: external user not allowed!")
        showUnassignableDialog()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first so items from an earlier inflation do not pile up. The
        // superclass's search item is then hidden, and the action item with id 100 is shown as
        // SHOW_AS_ACTION_ALWAYS (2).
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        searchMenuItem.setVisible(false)
        actionItem = menu.add(0, 100, 0, R.string.Next)
        actionItem?.let {
            it.contentDescription = getString(R.string.Description_Next)
            it.setShowAsAction(2)
        }
        updateNextMenu(isSelectionChanged())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Id 100 is the action item added in onCreateOptionsMenu; the event still passes on to the
        // superclass afterwards.
        if (item.itemId == 100) {
            performNext()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, bundle)
        // Commit observers are registered only when editing and are tied to the view lifecycle, so
        // they stop when the view is destroyed.
        if (viewModel.hasTransaction()) {
            Log.d(
                TAG,
                "onViewCreated: editing..."
            )
            viewModel.stateLiveData.observe(
                getViewLifecycleOwner(),
                Observer { status -> onSaveStateChanged(status) })
            viewModel.errorLiveData.observe(
                getViewLifecycleOwner(),
                Observer { commitError -> showCommitResult(this@MemberSelectFragment, commitError) })
        }
        // A preview fragment already held by the parent manager under the tag used in performNext
        // is given the current view model.
        val previewFragment: Fragment? = getParentFragmentManager().findFragmentByTag("action_preview_fragment")
        if ((previewFragment is ActionPreviewFragment)) {
            previewFragment.setViewModel(viewModel)
        }
    }

    override fun setListItems(members: MutableList<BoardUser>) {
        val it: MutableListIterator<BoardUser> = members.listIterator()
        while (it.hasNext()) {
            val u: BoardUser = it.next()
            if (u.isGuestLike || u.isBoardUserDeleted) {
                it.remove()
            }
        }
        if ((viewModel is NewTodoViewModel)) {
            val holder = SelectMembersView.createUnassignedMember()
            holder.setTitle(getString(R.string.Unassigned))
            members.add(0, holder)
        }
        super.setListItems(members)
    }

    private fun showCommitResult(fragment: MemberSelectFragment, commitError: ActionCommitError?) {
        // The callback passed to showCommitErrorDialog closes the activity.
        showCommitErrorDialog(commitError, fragment.requireContext(), fragment.viewModel) {
            fragment.requireActivity().finish()
        }
    }

    override fun includesMyself(): Boolean = true

    override fun hasToolbar(): Boolean = false

    /**
     * The progress hooks do nothing; commit progress is shown on the toolbar item instead.
     */
    override fun hideProgress() {
    }

    override fun showProgress() {
    }

    override fun createPlaceholderMember(): BoardUser {
        return SelectMembersView.createUnassignedMember()
    }

    override fun getSelectionMode(): Int {
        return 1
    }

    companion object {
    }
}
