/*
 * Shows a preview of a workflow before it is created, with a flow tab and a cover tab, and a
 * toolbar Create action that starts the creation. Create first checks that the binder is available
 * and that the member count is within the board limit, then asks the activity-scoped
 * CreateFlowViewModel to create the conversation. The fragment observes that view model's binder,
 * error and state LiveData to show progress, show error dialogs, or open the chat and finish the
 * activity. PreviewTab reads the same view model instance, so members, binder and flow name are
 * shared between both fragments.
 */
package app.flow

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
import android.view.ViewStub
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.color.MaterialColors
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import conversation.WorkflowFragment
import app.deeplink.MembersCountViewModel
import app.util.AppViewModelFactory
import app.util.UserCapUtil
import app.binder.model.WorkflowStep
import org.greenrobot.eventbus.EventBus
import org.parceler.Parcels
import app.payload.ItemPayload
import core.AppContext

/**
 * previewTab, viewModel and membersCountViewModel are lateinit and set in onViewCreated, so menu
 * handlers and observer callbacks depend on that having run first.
 */
class FlowPreviewFragment : BaseFragment() {

    /**
     * Stays null until onCreateOptionsMenu runs, so the safe calls below do nothing before the
     * menu exists.
     */
    private var menuItem: MenuItem? = null

    private lateinit var previewTab: PreviewTab

    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var membersCountViewModel: MembersCountViewModel

    /**
     * The span covers the whole title, from 0 to its length, so the entire label is tinted. If the
     * theme attribute cannot be resolved, MaterialColors falls back to Color.TRANSPARENT.
     */
    private fun updateCreateMenu(enable: Boolean) {
        Log.d(TAG, "updateCreateMenu: enabled=$enable")
        val title = SpannableString(getString(R.string.Create))
        val color = if (enable) {
            MaterialColors.getColor(requireContext(), R.attr.colorPrimary, Color.TRANSPARENT)
        } else {
            MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, Color.TRANSPARENT)
        }
        val colorSpan = ForegroundColorSpan(color)
        title.setSpan(colorSpan, 0, title.length, 0)
        menuItem?.isEnabled = enable
        menuItem?.title = title
    }

    /**
     * Positions follow the order of the fragments list built in onViewCreated: 0 is the preview
     * tab and 1 is the cover. Any other position keeps no text.
     */
    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        when (position) {
            0 -> tab.text = getString(R.string.tab_flow)
            1 -> tab.text = getString(R.string.tab_cover)
        }
    }

    /**
     * A null value is ignored so an empty binder never closes the screen. A loaded binder opens
     * its chat by board id, posts an ItemPayload event, then finishes the host activity.
     */
    private fun onBinderLoaded(binder: UserBinder?) {
        if (binder == null) return
        MepClient.openChat(binder.boardId, 0, null)
        EventBus.getDefault().post(ItemPayload(this, 217))
        requireActivity().finish()
    }

    /**
     * COMMITTING swaps the Create label for a progress action view, and FAILED removes it so the
     * label shows again. Any other state, including null, leaves the action view unchanged.
     */
    private fun updateProgress(state: CommitState?) {
        when (state) {
            CommitState.COMMITTING -> {
                menuItem?.setActionView(R.layout.toolbar_item_progress)
            }
            CommitState.FAILED -> {
                menuItem?.setActionView(null)
            }
            else -> {}
        }
    }

    private fun performCreate() {
        // While the binder is not available, creation stops here and the deleted-template alert
        // is shown instead.
        if (!viewModel.isBinderAvailable()) {
            previewTab.showTemplateDeletedAlert()
            return
        }

        // showBoardUsersLimitIfExceeded shows its own dialog and returns true when the count is
        // over the limit, so this method only needs to stop.
        val membersNumber = membersCountViewModel.getTotalUsers()
        Log.d(TAG, "performCreate: attendeesNum=$membersNumber")
        val exceed = UserCapUtil.showBoardUsersLimitIfExceeded(
            requireContext(),
            membersNumber,
            R.string.flow_exceed_max_board_users
        )
        if (exceed) {
            Log.w(TAG, "performCreate: exceed max limit: $membersNumber")
            return
        }

        viewModel.createFlowConversation()
    }

    /**
     * Codes 403 and 404 are handled like a deleted template, and 120 opens the max-participants
     * dialog. Every other code gets a dialog whose Retry reruns performCreate, so the availability
     * and member-limit checks run again before another create.
     */
    private fun showError(error: APIError?) {
        if (error == null) return
        if (error.code == 403 || error.code == 404) {
            previewTab.showTemplateDeletedAlert()
        } else if (error.code == 120) {
            UserCapUtil.showMaxParticipantsDialog(requireContext())
        } else {
            val builder = ColoredAlertDialogBuilder(requireContext())
            // Code 3000 gets the no-connection wording; all other codes get the generic wording.
            if (error.code == 3000) {
                builder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
            } else {
                builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
            }
            builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry) { _, _ -> performCreate() }
                .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items already in the menu, so only Create remains, and it is
        // re-enabled each time the menu is rebuilt.
        menu.clear()
        menuItem = menu.add(MENU_GROUP, MENU_CREATE, 0, R.string.Create)
        menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        updateCreateMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items from other groups pass straight through. Create also returns the superclass result
        // instead of consuming the event itself.
        if (item.groupId != MENU_GROUP) return super.onOptionsItemSelected(item)
        when (item.itemId) {
            MENU_CREATE -> {
                performCreate()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        // The tab layout is looked up in the host activity, and the pager and tabs are only set up
        // when that view exists.
        requireActivity().findViewById<TabLayout>(R.id.tabLayout)?.let { tabLayout ->
            val viewPager2: ViewPager2 = view.findViewById(R.id.pager)
            val fragments = mutableListOf<Fragment>()
            previewTab = PreviewTab().apply {
                // Passes on the same arguments, which hold the wrapped UserBinderVO from
                // newInstance when a binder was given.
                arguments = this@FlowPreviewFragment.arguments
            }
            fragments.add(previewTab)
            fragments.add(FlowCoverFragment())
            // Built on this fragment, so the pager's pages are managed as its child fragments.
            val pagerAdapter = PagerAdapter2(fragments, this)
            viewPager2.adapter = pagerAdapter
            TabLayoutMediator(tabLayout, viewPager2) { tab: TabLayout.Tab, position: Int ->
                configureTab(tab, position)
            }.attach()
        }

        // Scoped to the activity, so this is the same instance PreviewTab gets in its own
        // onViewCreated.
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        viewModel.binderLiveData.observe(viewLifecycleOwner) { binder: UserBinder? ->
            onBinderLoaded(
                binder
            )
        }
        viewModel.errorLiveData.observe(viewLifecycleOwner) { error: APIError? -> showError(error) }
        viewModel.stateLiveData.observe(viewLifecycleOwner) { state: CommitState? ->
            updateProgress(
                state
            )
        }

        val provider = ViewModelProvider(
            requireActivity(),
            AppViewModelFactory.getInstance(AppContext.getInstance().application)
        )
        membersCountViewModel = provider.get(MembersCountViewModel::class.java)
        // Seeds the member count with the role members' values plus the user objects of any
        // contacts. A null contacts list is skipped, and duplicates are not removed here.
        val users = mutableListOf<UserBase>()
        viewModel.members.forEach { entry -> users.add(entry.value) }
        viewModel.contacts?.let { users.addAll(it.map { contact -> contact.userObject }) }
        membersCountViewModel.setInitialMemberList2(users, null)
        membersCountViewModel.fetchAllUsers2(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_flow_preview, container, false)
        return mRootView
    }

    /**
     * Returns the pre-built fragment instances by position instead of creating new ones, and the
     * item count is the list size.
     */
    class PagerAdapter2(private val fragments: List<Fragment>, fragment: Fragment) :
        FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int {
            return fragments.size
        }

        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }
    }

    /**
     * Workflow step list shown in preview mode, with a header inflated into a ViewStub. It
     * supplies role data to each step from the shared CreateFlowViewModel.
     */
    class PreviewTab : WorkflowFragment() {

        private lateinit var viewModel: CreateFlowViewModel

        override fun onFlowChanged() {
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)

            // The stub is inflated with the preview header layout, and inflating replaces the stub
            // in the hierarchy. The cover avatar is only set when the view model has a binder.
            view.findViewById<ViewStub>(R.id.view_stub).let { stub ->
                stub.layoutResource = R.layout.layout_work_flow_preview_top
                val root = stub.inflate()
                root.findViewById<MXCoverView>(R.id.cover).let { cover ->
                    viewModel.binder?.let {
                        CoverHelper.showBinderAvatar(cover, it)
                    }
                }
                root.findViewById<TextView>(R.id.title).let { title ->
                    title.text = viewModel.flowName
                }
            }
        }

        /**
         * The LinkedHashMap keeps the members' key order in the copied UserObjectVO map. With a
         * null bundle, the copies are still made but nothing is stored.
         */
        override fun prepareStepData(step: WorkflowStep, bundle: Bundle?) {
            bundle?.putInt("workflow_preview_type", 101)
            val vos = LinkedHashMap<String, UserObjectVO>()
            viewModel.members.forEach { (key, value) ->
                val vo = UserObjectVO()
                vo.copyFrom(value)
                vos[key] = vo
            }
            bundle?.putParcelable("workflow_assigned_roles", Parcels.wrap(vos))
        }

        /**
         * For each assignee, members is walked in its own iteration order and the first matching
         * key wins. Empty ids match nothing, so they add no member, and two assignees matching the
         * same key add that member twice. Example: with keys "r1" then "r12" and assignee id
         * "r12x", the "r1" member is added.
         */
        override fun getStepFiles(step: WorkflowStep): List<UserBase> {
            val files = mutableListOf<UserBase>()
            val assigneeIds = step.assignees.map { it.id }
            // for each assignee, take the first role member whose key prefixes the assignee id
            assigneeIds.forEach { userId ->
                for ((key, value) in viewModel.members) {
                    if (!TextUtils.isEmpty(userId) && userId.startsWith(key)) {
                        files.add(value)
                        break
                    }
                }
            }
            return files
        }
    }

    companion object {
        private const val TAG = "FlowPreviewFragment"
        /**
         * Used in onOptionsItemSelected to tell this fragment's items apart from menu items added
         * elsewhere.
         */
        private const val MENU_GROUP = 2
        private const val MENU_CREATE = 1001

        /**
         * Create a new instance of FlowPreviewFragment
         */
        fun newInstance(binder: UserBinder?): Fragment {
            val fragment = FlowPreviewFragment()
            binder?.let {
                val args = Bundle()
                val binderVO = UserBinderVO()
                binderVO.copyFrom(it)
                args.putParcelable("UserBinderVO", Parcels.wrap(binderVO))
                fragment.arguments = args
            }

            return fragment
        }
    }
}
