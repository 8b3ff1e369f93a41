/*
 * Lets the user pick who must act on an action before previewing it. The fragment gets an
 * ActionViewModel through newInstance and copies its assignees into a fixed array of one or two
 * role slots in onViewCreated. AssigneeAdapter shows one list row per slot. Tapping a row stores
 * the slot in selectedIndex and launches a stacked selection screen, and onActivityResult runs the
 * returned contact through a chain of checks and dialogs before it fills the slot. The Next menu
 * item validates the slots, writes them back into the view model and pushes ActionPreviewFragment
 * onto the back stack.
 */
package action

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.callback.ProfileInteractorImpl
import app.filerequest.FileRequestViewModel
import app.selectmembers.SelectAssigneeFragment
import app.ui.datetime.NewTodoViewModel
import util.UserNames
import acknowledge.AcknowledgementViewModel
import approval.ApprovalViewModel
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.ContactInfo
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import org.parceler.Parcels

class ActionAssigneesFragment : BaseFragment() {
    private lateinit var roleRecyclerView: RecyclerView
    /**
     * Set by newInstance and read by onViewCreated, the menu callbacks and the adapter, so it must
     * be assigned before the fragment's view is created.
     */
    lateinit var viewModel: ActionViewModel
    /**
     * Holds one slot per role row and is sized in onViewCreated; a null entry is an unfilled slot
     * and shows the select prompt.
     */
    private lateinit var assignees: Array<UserBase?>

    /**
     * The slot the selection screen was opened for; onActivityResult writes its result back into
     * this index.
     */
    private var selectedIndex = 0
    /**
     * Registered while the fragment is constructed, because the result API needs registration
     * before the fragment starts; every result is routed to onActivityResult.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onActivityResult(result) }


    /**
     * Builds the intent that hosts SelectAssigneeFragment inside MXStackActivity, passing the
     * fragment class name and its argument bundle as two extras. Throws if the view model has no
     * target binder. The current user id is added only when the selected slot is already filled,
     * so an empty slot opens the picker with nothing preselected.
     */
    private fun buildAssigneeIntent(): Intent {
        val binder = viewModel.targetBinder!!
        val assignee: UserBase? = assignees[selectedIndex]
        val intent = Intent(requireActivity(), MXStackActivity::class.java)
        intent.putExtra(
            "primary_fragment_clazz",
            SelectAssigneeFragment::class.java.name
        )
        val extras = Bundle()
        extras.putInt("invite_type", 28)
        extras.putBoolean("is_create_edit", true)
        if (assignee != null) {
            extras.putString("current_assignee_user_id", assignee.userId)
        }
        extras.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binder)))
        intent.putExtra("primary_fragment_args", extras)
        return intent
    }

    /**
     * Ignores cancelled results and results without data. Only the first returned contact is used,
     * and a missing or empty list means the slot is cleared. The checks run in order. An unchanged
     * value does nothing. Clearing, or a value already held in some slot, is applied at once. An
     * admin-type user is refused when isTaskType10 holds. A user the result marks as not a board
     * member is applied only after the add-to-conversation dialog is confirmed. Otherwise the
     * value is applied, with a notice first when the result flags a team board member.
     */
    private fun onActivityResult(result: ActivityResult?) {
        if (result == null || result.resultCode != Activity.RESULT_OK || result.data == null) {
            return
        }
        val data = result.data!!
        val isBoardMember = data.getBooleanExtra("is_board_member", false)
        val isTeamBoardMember = data.getBooleanExtra("is_team_board_member", false)
        val contacts: List<ContactInfo<*>>? = data.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
        var assignee: UserBase? = null
        if (contacts != null && !contacts.isEmpty()) {
            assignee = contacts.first().userObject
        }
        // Reads selectedIndex when it runs, not when it is created, so the deferred dialog
        // callback writes to whichever slot is selected at confirmation time.
        val action = {
            assignees[selectedIndex] = assignee
            roleRecyclerView.adapter!!.notifyItemChanged(selectedIndex)
        }
        if (assignee == assignees[selectedIndex]) {
            // do nothing
        } else if (assignee == null || assignee in assignees) {
            // remove or reselect the same assignee
            action()
        } else if (assignee.isAdminType && isTaskType10()) {
            // cannot set an admin as assignee of todo type
            UiUtils.showUnableToAssignDialog(requireContext())
        } else if (!isBoardMember) {
            // prompt to add the new assignee to the conversation
            UiUtils.showAddToConversationDialog(requireContext()) { _, _ -> action() }
        } else {
            if (isTeamBoardMember) {
                UiUtils.showTeamMemberAddedDialog(requireContext())
            }
            action()
        }
    }

    /**
     * True only for a NewTodoViewModel whose completable control equals 10; used here and on Next
     * to refuse admin-type assignees.
     */
    private fun isTaskType10(): Boolean {
        return viewModel is NewTodoViewModel && (viewModel as NewTodoViewModel).getCompletableControl() == 10
    }

    /**
     * True only for a NewTodoViewModel whose target binder exists and is not standard type; a null
     * binder yields false through the elvis. When true, empty slots are allowed on Next and filled
     * slots show a delete button.
     */
    private fun hasSelectableAssignees(): Boolean {
        return viewModel is NewTodoViewModel && (viewModel as NewTodoViewModel).targetBinder
            ?.isStandardType?.not() ?: false
    }

    /**
     * Clears any items already in the menu and adds a single always-visible Next action. Its title
     * is tinted with colorPrimary and falls back to color 0 if the attribute does not resolve.
     * Item id 831 is the value onOptionsItemSelected matches.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        val next = SpannableString(getString(R.string.Next))
        next.setSpan(
            ForegroundColorSpan(
                MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)
            ), 0, next.length, 0
        )
        val item = menu.add(2022, 831, 0, next)
        item.contentDescription = getString(R.string.Description_Next)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 831) {
            // True when any slot is still null, not only when all are.
            val isEmpty = assignees.any { it == null }
            // An admin-type first slot is refused under isTaskType10 before the empty-slot rule is
            // checked, and empty slots are accepted only when hasSelectableAssignees holds.
            if (isTaskType10() && assignees[0]?.isAdminType == true) {
                UiUtils.showUnableToAssignDialog(requireContext())
            } else if (!hasSelectableAssignees() && isEmpty) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.Select_Assignees)
                    .setMessage(R.string.To_continue_select_assignees_for_all_fields)
                    .setPositiveButton(R.string.Dismiss, null).show()
            } else {
                val vm = viewModel
                vm.assignees.clear()
                // If any slot is empty, nothing is copied and the view model's list stays cleared;
                // the non-null assertion below relies on this check.
                if (!isEmpty) {
                    for (assignee in assignees) {
                        vm.assignees.add(assignee!!)
                    }
                }
                vm.onInitialize()

                // This tag matches the one onViewCreated looks up to reattach the view model to an
                // existing preview.
                val suffix = "action_preview"
                parentFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, ActionPreviewFragment.newInstance(vm), suffix + "_fragment")
                    .addToBackStack(null).commit()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Picks the title by view model subtype, then sizes the slot array: two slots for a
     * single-step FileRequestViewModel and one otherwise. The view model's assignees fill the
     * slots in order and extras are dropped; for example, three assignees with one slot keep only
     * the first. A preview fragment already in the manager under the shared tag gets the view
     * model again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val t = view.findViewById<TextView>(R.id.action_assignees_title)
        setHasOptionsMenu(true)
        val vm = viewModel
        when (vm) {
            is ApprovalViewModel -> t.setText(R.string.Who_needs_to_approve)
            is AcknowledgementViewModel -> t.setText(R.string.Who_needs_to_acknowledge)
            is FileRequestViewModel -> t.setText(R.string.Who_needs_to_work_on_this)
            else -> t.setText(R.string.Who_needs_to_complete_this)
        }
        roleRecyclerView = view.findViewById(R.id.action_assignees_role_list)
        roleRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        // The adapter's getItemCount reads assignees, which is assigned further down in this same
        // method.
        roleRecyclerView.adapter = AssigneeAdapter()
        val count = if (vm is FileRequestViewModel) {
            if (vm.singleStep) 2 else 1
        } else {
            1
        }
        assignees = arrayOfNulls(count)
        var index = 0
        for (assignee in vm.assignees) {
            if (index < count) {
                assignees[index] = assignee
            }
            index++
        }
        val suffix = "action_preview"
        val previewFragment: Fragment? = parentFragmentManager.findFragmentByTag("${suffix}_fragment")
        if (previewFragment is ActionPreviewFragment) {
            previewFragment.setViewModel(vm)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_assignees, container, false)
    }

    /**
     * Renders one row per slot. Row 0 is the uploader for file requests and the assignee
     * otherwise; row 1 exists only with two slots and is the file reviewer.
     */
    inner class AssigneeAdapter : RecyclerView.Adapter<AssigneeViewHolder>() {
        override fun onBindViewHolder(holder: AssigneeViewHolder, position: Int) {
            if (position == 0) {
                if (viewModel is FileRequestViewModel) {
                    holder.roleNameView.setText(R.string.Uploader)
                    holder.promptView.visibility = View.VISIBLE
                    holder.promptView.setText(R.string.person_who_will_submit)
                } else {
                    holder.roleNameView.setText(R.string.Assignee)
                    holder.promptView.visibility = View.GONE
                }
            } else {
                holder.roleNameView.setText(R.string.File_Reviewer)
                holder.promptView.visibility = View.VISIBLE
                holder.promptView.setText(R.string.person_who_will_verify)
            }

            val assignee: UserBase? = assignees[position]
            if (assignee == null) {
                holder.userNameView.setText(R.string.Select_x)
            } else {
                holder.userNameView.text = UserNames.getNameOrDefault(assignee)
            }
            // The external badge shows only when the assignee is admin type and the current user's
            // binder info is not.
            holder.externalBadgeView.visibility =
                if ((assignee?.isAdminType == true && !ProfileInteractorImpl.getInstance().binderInfo.isAdminType))
                    View.VISIBLE
                else
                    View.GONE
            // Delete appears only for a filled slot when hasSelectableAssignees holds, because
            // otherwise every slot must be filled to continue.
            holder.deleteButton.visibility = if (assignee == null || !hasSelectableAssignees()) {
                View.GONE
            } else {
                View.VISIBLE
            }
            // Both listeners capture the position at bind time; notifyItemChanged rebinds the row
            // so its prompt and button visibility update.
            holder.deleteButton.setOnClickListener {
                assignees[position] = null
                notifyItemChanged(position)
            }
            holder.selectLayout.setOnClickListener {
                selectedIndex = position
                resultLauncher.launch(buildAssigneeIntent())
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssigneeViewHolder {
            val view: View =
                LayoutInflater.from(requireContext()).inflate(R.layout.list_item_flow_roles, parent, false)
            return AssigneeViewHolder(view)
        }

        override fun getItemCount(): Int {
            return assignees.size
        }
    }

    inner class AssigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val roleNameView: TextView = itemView.findViewById(R.id.tv_role_name)
        val selectLayout: View = itemView.findViewById(R.id.layout_select)
        val userNameView: TextView = itemView.findViewById(R.id.tv_user_name)
        val externalBadgeView: View = itemView.findViewById(R.id.iv_external_badge)
        val deleteButton: View = itemView.findViewById(R.id.btn_delete)
        val promptView: TextView = itemView.findViewById(R.id.tv_prompt)
        private val divider: View = itemView.findViewById(R.id.divider)
    }

    companion object {
        val TAG: String = ActionAssigneesFragment::class.java.simpleName
        /**
         * Returns a fragment with its view model already attached, as onViewCreated requires.
         */
        fun newInstance(vm: ActionViewModel): ActionAssigneesFragment {
            val fragment = ActionAssigneesFragment()
            fragment.viewModel = vm
            return fragment
        }
    }
}
