/*
 * Implements the step of a flow-creation sequence where each role gets an assigned member and the
 * viewer list is built. Role members (`members`), role labels (`roleLabels`) and saved viewers
 * (`contacts`) live in a `CreateFlowViewModel` scoped to the activity, while the viewers on screen
 * live in `ViewersAdapter`. User and contact picking happens in other activities launched through
 * two result launchers. Their results flow back through `onSelectUserResult` or `onInviteResult`
 * into the view model and the adapters. The Next menu item runs `proceedToNext`, which checks the
 * role assignments and the current user's presence before pushing `AddDetailsFragment`.
 */
package app.flow

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.model.entity.UserBase as UserObject
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.vo.ContactInfo
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.profile.presence.SelectUserActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import app.binder.model.TeamGroup
import app.callback.ProfileInteractorImpl
import app.contacts.ContactListAdapter
import app.util.UserNameUtil
import org.parceler.Parcels

class AssignRolesFragment : BaseFragment() {
    private var nextMenuItem: MenuItem? = null
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var rvRoles: RecyclerView
    private lateinit var rolesAdapter: RolesAdapter
    private lateinit var rvViewers: RecyclerView
    private lateinit var viewersAdapter: ContactListAdapter
    private lateinit var noViewersContainer: View
    /**
     * Only `onChanged` is overridden, so only full data-set notifications refresh the empty state;
     * range notifications such as `notifyItemInserted` fall through to the base class no-ops and
     * leave visibility unchanged.
     */
    private val viewersObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateEmptyState()
        }
    }
    /**
     * Registered in a field initializer because `registerForActivityResult` must be called before
     * the fragment reaches `STARTED`; the callback receives the picked user together with the role
     * name sent in `selectUser`.
     */
    private val selectUserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onSelectUserResult)
    private val inviteLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onInviteResult)

    /**
     * Ignores any result other than `RESULT_OK`; a missing `contacts` extra yields null, which
     * `handleSelectViewers` also ignores.
     */
    private fun onInviteResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            val contacts = intent?.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
            handleSelectViewers(contacts)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_flow_assign_roles, container, false)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)

        // Scoped to the activity rather than the fragment, so members and contacts are shared with
        // any other fragment of the same activity and outlive this fragment's view.
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)

        val btnAdd = view.findViewById<Button>(R.id.btn_add_viewers)
        btnAdd.setOnClickListener {
            addViewers()
        }

        rvRoles = view.findViewById<RecyclerView>(R.id.rv_roles)
        rolesAdapter = RolesAdapter()
        rvRoles.layoutManager = LinearLayoutManager(rvRoles.context)
        rvRoles.adapter = rolesAdapter
        // Role rows are the keys of `roleLabels` in that map's iteration order; the labels
        // themselves are looked up again at bind time.
        rolesAdapter.differ.submitList(viewModel.roleLabels.keys.toList())

        rvViewers = view.findViewById<RecyclerView>(R.id.rv_viewers)
        rvViewers.layoutManager = FixedLinearLayoutManager(requireContext())
        viewersAdapter = ViewersAdapter(requireContext(), ArrayList())
        // Reloads viewers already stored in the view model so that a recreated view shows the same
        // list.
        if (!viewModel.contacts.isNullOrEmpty()) {
            val list = viewModel.contacts
            viewersAdapter.addContacts(list)
        }
        // Registered before the adapter is attached and removed in `onDestroyView`, so the
        // observer never touches views of a destroyed layout.
        viewersAdapter.registerAdapterDataObserver(viewersObserver)
        rvViewers.adapter = viewersAdapter

        noViewersContainer = view.findViewById<View>(R.id.container_no_viewers)
        // Sets the initial visibility, because registering the observer does not trigger
        // `onChanged` by itself.
        updateEmptyState()
    }

    override fun onDestroyView() {
        viewersAdapter.unregisterAdapterDataObserver(viewersObserver)
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any items contributed by the host or other fragments so only the Next action (id
        // 1000 in group 0) is shown.
        menu.clear()
        nextMenuItem = menu.add(0, 1000, 0, R.string.Next)?.apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        updateNextMenu(true)
    }

    /**
     * A tap on item 1000 runs `proceedToNext`, but the return value is still whatever the
     * superclass reports.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.groupId == 0) {
            if (item.itemId == 1000) {
                proceedToNext()
            }
            super.onOptionsItemSelected(item)
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Builds the invite request from the current viewers and the role members, then launches
     * `InviteActivity`; the result returns through `onInviteResult`.
     */
    private fun addViewers() {
        Log.d(TAG, "performAddViewers: ")
        val intent = InviteActivity.createTypedIntent(context, viewersAdapter.contacts, 26)
        val userObjs: MutableList<UserObjectVO> = ArrayList<UserObjectVO>()
        // Role members go out under `extra_invited_roles_viewers` and are also appended to
        // `initial_members` below, so they reach the invite screen through both extras.
        for ((_, value) in viewModel.members) {
            val vo = UserObjectVO.from(value)
            userObjs.add(vo)
        }
        if (userObjs.isNotEmpty()) {
            intent.putExtra("extra_invited_roles_viewers", Parcels.wrap(userObjs))
        }
        intent.putExtra("arg_contains_myself", true)
        val contacts: ArrayList<Parcelable> = ArrayList<Parcelable>()
        // Only `UserObject` and `TeamGroup` viewers are wrapped; contacts holding any other item
        // type are left out of `initial_members`.
        for (contactInfo in viewersAdapter.contacts) {
            val item = contactInfo.item
            if (item is UserObject) {
                val vo = UserObjectVO.from(item as UserObject)
                contacts.add(Parcels.wrap(vo))
            } else if (item is TeamGroup) {
                val vo = UserTeamVO.from(item as TeamGroup)
                contacts.add(Parcels.wrap(vo))
            }
        }
        for ((_, value) in viewModel.members) {
            val vo = UserObjectVO.from(value)
            contacts.add(Parcels.wrap(vo))
        }
        if (contacts.isNotEmpty()) {
            intent.putParcelableArrayListExtra("initial_members", contacts)
        }
        inviteLauncher.launch(intent)
    }

    /**
     * The role name is put in the intent because `onSelectUserResult` reads the same `role_name`
     * key from the result to know which role to assign.
     */
    private fun selectUser(roleName: String) {
        Log.d(TAG, "selectUser: name=$roleName")
        val intent = SelectUserActivity.newIntent(requireContext(), 25, 3)
        intent.putExtra("role_name", roleName)
        intent.putExtra("arg_contains_myself", true)
        val userObjects: MutableList<UserObjectVO> = java.util.ArrayList<UserObjectVO>()
        // Only individual users among the viewers are passed; team groups are not offered as role
        // candidates here.
        for (contactInfo in viewersAdapter.contacts) {
            val item = contactInfo.item
            if (item is UserObject) {
                val userObject: UserObject = item as UserObject
                val vo = UserObjectVO.from(userObject)
                userObjects.add(vo)
            }
        }
        if (userObjects.isNotEmpty()) {
            intent.putExtra("extra_invited_roles_viewers", Parcels.wrap(userObjects))
        }
        selectUserLauncher.launch(intent)
    }

    /**
     * The role check runs first, so the add-as-viewer prompt appears only once the role
     * assignments pass `hasMismatchedRoles`.
     */
    private fun proceedToNext() {
        if (viewModel.hasMismatchedRoles()) {
            showNoAssignedRolesAlert()
            return
        }
        // When the current user is neither a role member nor a viewer, the alert offers to add
        // them and re-runs this method instead of navigating.
        if (!viewModel.isCurrentUserMember()) {
            if (!viewersAdapter.hasCurrentUser()) {
                showAutoAddedAlert()
                return
            }
        }
        // The adapter's list is saved before navigating; `add` with `addToBackStack` keeps this
        // fragment underneath, so Back returns to it.
        viewModel.contacts = viewersAdapter.contacts
        parentFragmentManager.beginTransaction().add(
            R.id.fragment_container,
            AddDetailsFragment.create(),
            "add_basic_info",
        ).addToBackStack(null)
            .commit()
    }

    private fun showAutoAddedAlert() {
        Log.d(TAG, "showAutoAddedAsViewerAlert: ")
        val builder = ColoredAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.title_added_as_viewer)
        builder.setMessage(R.string.msg_auto_add_to_conversation_as_viewer)
        builder.setPositiveButton(R.string.Continue, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Wraps the current user's binder info as a viewer contact and adds it to the
                // adapter before retrying.
                val binderInfo = ProfileInteractorImpl.getInstance().binderInfo
                val contactInfo = ContactInfo<Any?>(binderInfo)
                viewersAdapter.addContacts(listOf<ContactInfo<*>>(contactInfo))
                // Posting defers the retry until the click callback has returned and the dialog is
                // dismissing, so `proceedToNext` runs again with the updated viewer list.
                Handler(Looper.myLooper()!!).post { proceedToNext() }
            }
        })
        builder.setNegativeButton(R.string.Cancel, null)
        // The dialog cannot be dismissed by outside touches or Back; it closes only through
        // Continue or Cancel.
        builder.setCancelable(false)
        builder.show()
    }

    private fun showNoAssignedRolesAlert() {
        Log.d(TAG, "showNoAssignedRolesAlert: ")
        val builder: AlertDialog.Builder = ColoredAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.select_assignees)
        builder.setMessage(R.string.select_assignees_for_all_roles)
        builder.setNegativeButton(R.string.Dismiss, null).show()
    }

    /**
     * Exactly one of the list and the placeholder is visible: with 0 viewers the list is gone and
     * the placeholder shows, and with 2 viewers it is the reverse.
     */
    private fun updateEmptyState() {
        val count: Int = viewersAdapter.itemCount
        rvViewers.visibility = if (count != 0) View.VISIBLE else View.GONE
        noViewersContainer.visibility = if (viewersAdapter.itemCount != 0) View.GONE else View.VISIBLE
    }

    @Suppress("UNCHECKED_CAST")
    private fun handleSelectViewers(contacts: List<ContactInfo<*>>?) {
        Log.d(TAG, "handleSelectViewers: ")
        // After adding, the adapter's whole list, not just the new picks, replaces
        // `viewModel.contacts`.
        if (contacts != null) {
            viewersAdapter.addContacts(contacts)
            viewModel.contacts = viewersAdapter.contacts
        }
    }

    /**
     * A null role name changes nothing; otherwise the role's earlier assignment is overwritten and
     * only the first row whose key equals the role is redrawn.
     */
    private fun assignUser(roleName: String?, user: UserObject) {
        Log.d(TAG, "handleSelectUser: roleName=$roleName, selectedUsers=$user")
        if (roleName != null) {
            // The member is written to the view model before the row refresh because
            // `RoleViewHolder.bind` reads `members` to draw the name.
            viewModel.members[roleName] = user
            val roles = rolesAdapter.differ.currentList
            var pos = 0
            for (role in roles) {
                if (TextUtils.equals(role, roleName)) {
                    // An explicit refresh is needed because the diff callback compares role names
                    // only, so a changed assignee is never seen as a list change.
                    rolesAdapter.notifyItemChanged(pos)
                    break
                }
                pos++
            }
        }
    }

    private fun onSelectUserResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // A missing `UserObjectVO` extra unwraps to null and the result is dropped; the role
            // name is read only once a user is present.
            val userObjectVO = Parcels.unwrap<UserObjectVO>(data?.getParcelableExtra<Parcelable>("UserObjectVO"))
            if (userObjectVO != null) {
                val user = userObjectVO.toUserObject()
                val roleName = data?.getStringExtra("role_name")
                assignUser(roleName, user)
            }
        }
    }

    /**
     * Tints the whole title with `colorPrimary` when enabled or `colorOnDisabled` when not,
     * falling back to color 0 if the attribute is unresolved. Before the menu exists
     * `nextMenuItem` is null and only the color lookup runs.
     */
    private fun updateNextMenu(enabled: Boolean) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled")
        var colorId: Int
        val titleStr = SpannableString(getString(R.string.Next))
        if (enabled) {
            colorId = MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)
        } else {
            colorId = MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, 0)
        }
        titleStr.setSpan(ForegroundColorSpan(colorId), 0, titleStr.length, 0)
        nextMenuItem?.setEnabled(enabled)
        nextMenuItem?.setTitle(titleStr)
    }

    /**
     * Items are role keys. `AsyncListDiffer` computes list differences off the main thread and
     * dispatches updates to this adapter.
     */
    inner class RolesAdapter : RecyclerView.Adapter<RoleViewHolder>() {
        private val diffCallback: RolesDiffCallback = RolesDiffCallback()
        val differ: AsyncListDiffer<String> = AsyncListDiffer<String>(this, diffCallback)

        inner class RolesDiffCallback : DiffUtil.ItemCallback<String>() {
            // Identity and content both reduce to string equality, so an unchanged key list
            // produces no row updates.
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == (newItem)
            }

            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
                return TextUtils.equals(oldItem, newItem)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.list_item_flow_roles, parent, false)
            return RoleViewHolder(view)
        }

        override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
            val roleName = differ.currentList[position]
            // Hides the divider on the last row only; with 3 roles, positions 0 and 1 show it and
            // position 2 does not.
            val showDivider = position != getItemCount() - 1
            holder.bind(roleName, showDivider)
        }

        override fun getItemCount(): Int {
            return differ.currentList.size
        }
    }

    /**
     * The click listener is attached once per holder, so the role name travels in the view's tag,
     * which `bind` refreshes on every rebind.
     */
    inner class RoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val roleNameView: AppCompatTextView = itemView.findViewById<AppCompatTextView>(R.id.tv_role_name)
        private val selectLayout: View = itemView.findViewById<View>(R.id.layout_select)
        private val userNameView: TextView = itemView.findViewById<TextView>(R.id.tv_user_name)
        private val externalBadge: View = itemView.findViewById<View>(R.id.iv_external_badge)
        private var divider: View = itemView.findViewById<View>(R.id.divider)

        init {
            selectLayout.setOnClickListener { onRoleClicked(view = it) }
        }

        private fun onRoleClicked(view: View) {
            val roleName = view.tag as String
            selectUser(roleName)
        }

        fun bind(roleName: String, showDivider: Boolean) {
            selectLayout.tag = roleName

            val user = viewModel.members[roleName]
            userNameView.text = if ((user != null)) {
                UserNameUtil.getNameOrDefault(user)
            } else {
                getString(R.string.Select_x)
            }
            // Assigned roles use the medium subtitle style; unassigned ones show the "Select"
            // prompt in body style.
            TextViewCompat.setTextAppearance(userNameView, if (user != null) R.style.Subtitle2_Medium else R.style.Body2_Regular)

            // The badge appears only when a user is assigned and that user reports `isAdminType`.
            externalBadge.visibility = if ((user != null && user.isAdminType)) View.VISIBLE else View.GONE

            val roleLabel = viewModel.roleLabels[roleName]
            // Roles without a label show an empty name instead of failing.
            roleNameView.text = roleLabel ?: ""

            divider.visibility = if (showDivider) View.VISIBLE else View.GONE
        }
    }

    /**
     * A read-only contact list: input is switched off in `init`, and each row uses a
     * `ContactViewHolder` labelled with the remove-viewer action.
     */
    inner class ViewersAdapter(context: Context, data: List<ContactInfo<*>?>) :
        ContactListAdapter(context, data) {
        init {
            super.setInputEnabled(false)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.create_project_list_item, parent, false)
            return ContactViewHolder(view, true, R.string.Remove_Viewer)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = contacts[position]
            // Holders of any other type are left unbound.
            if (holder is ContactListAdapter.ContactViewHolder) {
                val viewHolder = holder as ContactListAdapter.ContactViewHolder?
                val showDivider = position != getItemCount() - 1
                viewHolder!!.bindContact(item, position, showDivider)
            }
        }

        override fun getItemCount(): Int {
            // Reports 0 while the contact list is null.
            return contacts?.size ?: 0
        }
    }

    companion object {
        private const val TAG = "AssignRolesFragment"

        /**
         * Returns a fragment with no arguments; all its state comes from the activity-scoped view
         * model.
         */
        fun createFragment(): Fragment {
            return AssignRolesFragment()
        }
    }
}
