/*
 * Lets the user pick a new assignee from the board's members and returns the first selected member
 * to the calling activity as an OK result. The list leaves out the current assignee, deleted users
 * and users excluded from selection. In create/edit mode a tap on a member returns the result at
 * once. Otherwise the tap enables a Reassign toolbar item, and pressing that item returns the
 * result. Boolean arguments decide the mode, whether external users are refused, and whether an
 * assign-permission check must pass before the screen closes.
 */
package app.selectmembers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import app.callback.Callback
import app.board.helpers.CollectionUtils
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.ContactInfo
import com.belrazo.mepsdk.R
import app.binder.model.BoardUser
import app.util.BinderActionUtil

open class SelectAssigneeFragment : SelectMembersFragment() {
    private var currentAssigneeUserId: String? = null
    private lateinit var reassignMenu: MenuItem

    /**
     * Does nothing until onCreateOptionsMenu has added the item, and in create/edit mode it is
     * never added. The title is rebuilt with one colour span over its whole text: colorPrimary
     * when enabled, colorOnDisabled when not, and 0 if the theme lacks the attribute.
     */
    private fun updateReassignMenu(isEnabled: Boolean) {
        if (!::reassignMenu.isInitialized) return
        reassignMenu.isEnabled = isEnabled

        val spanString = SpannableString(getString(R.string.Reassign))
        val color = if(isEnabled) MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)
                    else MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, 0)
        spanString.setSpan(ForegroundColorSpan(color), 0, spanString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        reassignMenu.title = spanString
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Read only once. If the argument is missing the id stays null, and the filter in
            // setListItems then removes no member with a non-null id.
            currentAssigneeUserId = it.getString("current_assignee_user_id")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.setTitle(R.string.select_assignee)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes the inherited action item. In create/edit mode nothing replaces it, because a
        // tap returns the selection directly.
        menu.removeItem(R.id.menu_item_action)
        if(!isCreateEdit()) {
            reassignMenu = menu.add(MENU_GROUP, MENU_REASSIGN_ID, 0, R.string.Reassign)
            reassignMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            // Starts disabled, so Reassign cannot be pressed before a member has been tapped.
            updateReassignMenu(false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_REASSIGN_ID -> {
                // If nothing is selected, finishWithSelection returns early, but the click still
                // counts as handled.
                finishWithSelection()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun setListItems(value: MutableList<BoardUser>?) {
        // A null list is passed on as null. Otherwise the filter runs again on every update, so a
        // refreshed list also hides the current assignee.
        super.setListItems(value?.filter {
            !it.userId.equals(getAssigneeUserId()) && !it.isBoardUserDeleted && !it.isExcludedFromSelection
        })
    }

    override fun updateEmptyView() {
        super.updateEmptyView()
        // noDataView is always hidden. Only the title is shown when the adapter has zero items; a
        // null adapter makes the comparison false, so the title is hidden.
        noDataView.visibility = View.GONE
        if (adapter?.itemCount == 0) {
            emptyTitleView.visibility = View.VISIBLE
        } else {
            emptyTitleView.visibility = View.GONE
        }
    }

    override fun toggleMemberSelection(boardUser: BoardUser?) {
        super.toggleMemberSelection(boardUser)

        // The base class toggles the selection first. An external user under the internal-only
        // flag then disables Reassign and shows a dialog, but this code does not undo the
        // selection.
        val isInternalOnly = isInternalOnly()
        if(isInternalOnly && boardUser != null && boardUser.isExternalUser) {
            updateReassignMenu(false)
            UiUtils.showUnableToAssignDialog(requireContext())
        } else {
            if (isCreateEdit()) {
                finishWithSelection()
            } else {
                // Team members get an informational dialog but are still accepted, and Reassign is
                // enabled.
                if (boardUser != null && boardUser.isFromTeam()) {
                    UiUtils.showTeamMemberAddedDialog(requireContext())
                }
                updateReassignMenu(true)
            }
        }
    }

    private fun finishWithSelection() {
        if (selectedMembers.isNullOrEmpty()) {
            return
        }
        // Only the first selected member goes into the single-element contacts list.
        val user = CollectionUtils.first(selectedMembers)

        val intent = Intent().apply {
            putParcelableArrayListExtra("contacts",
                CollectionUtils.arrayListOf(ContactInfo.fromUserObject(user)))
            // The `!!` throws if the fragment was created without arguments.
            if(arguments!!.containsKey("signer_id")) {
                val signerId = arguments!!.getString("signer_id")
                putExtra("signer_id", signerId)
            }
            putExtra("is_board_member", true)
            putExtra("is_team_board_member", user.isFromTeam)
        }
        // For signature flows the result is set only after the permission check completes. The
        // Boolean response is not inspected. On error the screen stays open and shows an alert.
        if(isFromSignature()) {
            BinderActionUtil.checkAssignPermission(requireActivity(), user, object : Callback<Boolean> {
                override fun onCompleted(response: Boolean?) {
                    requireActivity().setResult(Activity.RESULT_OK, intent)
                    requireActivity().finish()
                }

                override fun onError(errorCode: Int, error: String?) {
                    UiUtils.showSomethingWentWrongAlert(requireActivity(), null)
                }
            })
        } else {
            requireActivity().setResult(Activity.RESULT_OK, intent)
            requireActivity().finish()
        }
    }

    /**
     * Each of these three flags is false when the arguments or the key are missing.
     */
    private fun isCreateEdit(): Boolean {
        return arguments?.getBoolean("is_create_edit") ?: false
    }

    private fun isFromSignature(): Boolean {
        return arguments?.getBoolean("arg_is_from_signature") ?: false
    }

    private fun isInternalOnly():Boolean {
        return arguments?.getBoolean("arg_is_internal_only") ?: false
    }

    protected fun getAssigneeUserId(): String? {
        return currentAssigneeUserId
    }

    override fun getSelectionMode(): Int {
        return 1
    }

    companion object {
        private const val MENU_GROUP = 2022
        private const val MENU_REASSIGN_ID = 6
    }

}
