/*
 * Lets the user choose action filter types and creator or assignee options, then returns the
 * chosen type codes to the hosting activity as an int array under the "result" extra with
 * RESULT_OK. The earlier selection arrives as the "mSelectedItems" argument and pre-selects
 * matching rows when initView binds each ActionsFilterItemLayout. Which type rows show depends on
 * group and chat settings read from SessionManager and ConfigManager. Every row click goes through
 * onClick, which changes the selection and then recomputes the Apply button and the Clear All menu
 * item. Clear All deselects everything, while any other menu item cancels and finishes the
 * activity.
 */
package app.actions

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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.board.SessionManager
import app.config2.ConfigManager
import core.AppContext
import app.board.helpers.CollectionUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.actions.ActionsFilterItemLayout

/**
 * The fragment is the click listener for every filter row and tells them apart by view id in
 * onClick.
 */
class ActionFilterFragment : Fragment(), View.OnClickListener {

    private lateinit var toolbar: Toolbar
    /**
     * Assigned only in onCreateOptionsMenu, so updateMenu must not run before the options menu has
     * been created.
     */
    private lateinit var clearAllItem: MenuItem

    // Filter items
    private lateinit var acknowledgeItem: ActionsFilterItemLayout
    private lateinit var approvalItem: ActionsFilterItemLayout
    private lateinit var eSignItem: ActionsFilterItemLayout
    private lateinit var fileRequestItem: ActionsFilterItemLayout
    private lateinit var todoItem: ActionsFilterItemLayout
    private lateinit var transactionItem: ActionsFilterItemLayout

    private lateinit var createByMeItem: ActionsFilterItemLayout
    private lateinit var createByOthersItem: ActionsFilterItemLayout
    private lateinit var assignedToMeItem: ActionsFilterItemLayout
    private lateinit var assignedToOthersItem: ActionsFilterItemLayout

    private lateinit var applyButton: MaterialButton

    private lateinit var typeTitle: AppCompatTextView

    private lateinit var typeLayout: MaterialCardView

    /**
     * Type codes selected before this screen opened, or null when no argument was given. While it
     * is non-empty, Apply stays enabled even with nothing selected, so the user can apply an empty
     * filter.
     */
    private var selectedItems: IntArray? = null

    /**
     * Every bound row, in binding order. applySelection reports types in this order, and
     * hasSelection and resetSelection scan it.
     */
    private val itemLayouts = ArrayList<ActionsFilterItemLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu is not called and the Clear All item
        // never exists.
        setHasOptionsMenu(true)
        arguments?.let {
            selectedItems = it.getIntArray("mSelectedItems")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_overview_action_filter,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    private fun applySelection() {
        // Example: with approval (2) and created by others (9) selected, the result extra is [2,
        // 9]. With nothing selected it is an empty array.
        val filters = ArrayList<Int>()
        itemLayouts.forEach { item ->
            if (item.isFilterSelected()) {
                filters.add(item.getType())
            }
        }
        val intent = Intent()
        intent.putExtra("result", CollectionUtils.toIntArray(filters))
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    private fun resetSelection() {
        itemLayouts.forEach { filterItems ->
            filterItems.setFilterSelected(false)
        }
        // Only rows are cleared, not selectedItems, so Apply stays enabled when an earlier filter
        // existed.
        applyButton.isEnabled = selectedItems?.isNotEmpty() == true
        updateMenu(false)
    }

    private fun setupToolbar() {
        // The cast assumes the host activity is an AppCompatActivity.
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun hasSelection(): Boolean {
        // Returns true at the first selected row, and false for an empty list.
        itemLayouts.forEach { item ->
            if (item.isFilterSelected()) {
                return true
            }
        }
        return false
    }

    private fun isSelected(itemType: Int): Boolean {
        // A null selectedItems gives false, so no row starts selected.
        selectedItems?.forEach { item ->
            if (itemType == item) {
                return true
            }
        }
        return false
    }

    private fun updateMenu(visible: Boolean) {
        // The title is rebuilt on each call so its color follows the enabled state: colorPrimary
        // when enabled, colorOnDisabled otherwise, with 0 as the fallback color.
        val ss = SpannableString(AppContext.getString(R.string.Clear_All))
        val color = MaterialColors.getColor(
            requireContext(),
            if (visible) R.attr.colorPrimary else R.attr.colorOnDisabled, 0
        )
        ss.setSpan(ForegroundColorSpan(color), 0, ss.length, 0)
        clearAllItem.title = ss
        clearAllItem.isEnabled = visible
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_branding_text, menu)
        clearAllItem = menu.findItem(R.id.menu_item_text)
        // The initial state of Clear All follows the incoming selection, not the rows, because the
        // rows may not be bound yet.
        updateMenu(selectedItems?.isNotEmpty() == true)
    }

    private fun initView(view: View) {
        toolbar = view.findViewById(R.id.overview_action_filter_toolbar)
        setupToolbar()
        applyButton = view.findViewById(R.id.overview_actions_filter_apply)
        // Apply starts enabled only when an earlier selection was passed in. Otherwise the user
        // must select something first.
        applyButton.isEnabled = selectedItems?.isNotEmpty() == true
        applyButton.setOnClickListener { applySelection() }

        val groupInfo = SessionManager.getInstance().groupManager.group
        val ackEnabled = groupInfo.isAcknowledgementEnabled
        val approvalEnabled = groupInfo.isApprovalEnabled
        val esignEnabled = SessionManager.getInstance().groupManager.group.isESignEnabled
        val transactionEnabled = SessionManager.getInstance().groupManager.group.isShowTransaction
        val fileRequestEnabled = groupInfo.isFileRequestEnabled

        val chatManager = SessionManager.getInstance().chatManager
        // To-do rows need both task creation rights in chat and the enable_todo config flag.
        val todoQuoteMessageEnabled = if (chatManager.canCreateTasks()) {
            ConfigManager.getInstance().isEnabled(R.bool.enable_todo)
        } else {
            false
        }
        typeTitle = view.findViewById(R.id.filter_type_title)
        typeLayout = view.findViewById(R.id.type_card_layout)

        // When every type is disabled, the type title and card are hidden, leaving only the
        // creator and assignee rows.
        val noTypeEnabled = !ackEnabled && !approvalEnabled && !esignEnabled &&
                !fileRequestEnabled && !todoQuoteMessageEnabled && !transactionEnabled

        typeTitle.visibility = if(noTypeEnabled) View.GONE else View.VISIBLE
        typeLayout.visibility = if(noTypeEnabled) View.GONE else View.VISIBLE

        acknowledgeItem = view.findViewById(R.id.item_acknowledge)
        acknowledgeItem.visibility = if(ackEnabled) View.VISIBLE else View.GONE
        itemLayouts.add(acknowledgeItem)
        // The second argument is true when this row is hidden or any type row bound after it is
        // enabled. Example: if only acknowledge and approval are enabled, acknowledge gets true
        // and approval gets false. Each later row's expression lists only the types that follow
        // it.
        acknowledgeItem.bindFilterEntity(
            FilterEntity(
                getString(R.string.Acknowledge),
                isSelected(1), true,
                1
            ), !ackEnabled || transactionEnabled ||
                    todoQuoteMessageEnabled || esignEnabled ||
                    fileRequestEnabled || approvalEnabled
        )
        acknowledgeItem.setOnClickListener(this)

        approvalItem = view.findViewById(R.id.item_approval)
        approvalItem.visibility = if(approvalEnabled) View.VISIBLE else View.GONE
        itemLayouts.add(approvalItem)
        approvalItem.bindFilterEntity(
            FilterEntity(
                getString(R.string.Approval),
                isSelected(2), true,
                2
            ),
            !approvalEnabled || transactionEnabled || todoQuoteMessageEnabled || esignEnabled ||
                    fileRequestEnabled
        )
        approvalItem.setOnClickListener(this)

        eSignItem = view.findViewById(R.id.item_esign)
        eSignItem.visibility = if(esignEnabled) View.VISIBLE else View.GONE
        itemLayouts.add(eSignItem)
        eSignItem.bindFilterEntity(
            FilterEntity(
                getString(R.string.E_Sign),
                isSelected(3), true,
                3
            ), !esignEnabled || transactionEnabled ||
                    todoQuoteMessageEnabled || fileRequestEnabled
        )
        eSignItem.setOnClickListener(this)

        fileRequestItem = view.findViewById(R.id.item_file_request)
        fileRequestItem.visibility = if(fileRequestEnabled) View.VISIBLE else View.GONE
        itemLayouts.add(fileRequestItem)
        fileRequestItem.bindFilterEntity(
            FilterEntity(
                getString(R.string.File_Request),
                isSelected(4), true,
                4
            ),
            !fileRequestEnabled || transactionEnabled || todoQuoteMessageEnabled
        )
        fileRequestItem.setOnClickListener(this)

        todoItem = view.findViewById(R.id.item_todo)
        todoItem.visibility = if(todoQuoteMessageEnabled) View.VISIBLE else View.GONE
        itemLayouts.add(todoItem)
        todoItem.bindFilterEntity(
            FilterEntity(
                getString(R.string.To_Do_),
                isSelected(6), true,
                6
            ),
            !todoQuoteMessageEnabled || transactionEnabled
        )
        todoItem.setOnClickListener(this)

        transactionItem = view.findViewById(R.id.item_transaction)
        transactionItem.visibility = if(transactionEnabled) View.VISIBLE else View.GONE
        itemLayouts.add(transactionItem)
        // Transaction is the last type row, so it always gets false.
        transactionItem.bindFilterEntity(
            FilterEntity(
                getString(R.string.Transaction),
                isSelected(7),
                true,
                7
            ), false
        )
        transactionItem.setOnClickListener(this)


        createByMeItem = view.findViewById(R.id.item_create_by_me)
        itemLayouts.add(createByMeItem)
        // This call and the assigned-to-me call leave the second argument at its default, unlike
        // the other two creator and assignee rows.
        createByMeItem.bindFilterEntity(
            FilterEntity(
                getString(R.string.Created_By_You),
                isSelected(8),
                type = 8
            )
        )
        createByMeItem.setOnClickListener(this)

        createByOthersItem = view.findViewById(R.id.item_create_by_others)
        itemLayouts.add(createByOthersItem)
        createByOthersItem.bindFilterEntity(
            FilterEntity(
                getString(R.string.Created_by_others),
                isSelected(9),
                type = 9
            ), false
        )
        createByOthersItem.setOnClickListener(this)

        assignedToMeItem = view.findViewById(R.id.item_assigned_to_me)
        itemLayouts.add(assignedToMeItem)
        val filterEntity =
            FilterEntity(
                getString(R.string.Assigned_To_You),
                isSelected(10),
                type = 10
            )
        assignedToMeItem.bindFilterEntity(filterEntity)
        assignedToMeItem.setOnClickListener(this)

        assignedToOthersItem = view.findViewById(R.id.item_assigned_to_others)
        itemLayouts.add(assignedToOthersItem)
        assignedToOthersItem.bindFilterEntity(
            FilterEntity(
                getString(R.string.Assigned_To_Others),
                isSelected(11),
                type = 11
            ), false
        )
        assignedToOthersItem.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            // Each type row toggles on its own, so any mix of types can be selected.
            R.id.item_acknowledge -> acknowledgeItem.toggleSelection()
            R.id.item_approval -> approvalItem.toggleSelection()
            R.id.item_esign -> eSignItem.toggleSelection()
            R.id.item_file_request -> fileRequestItem.toggleSelection()
            R.id.item_todo -> todoItem.toggleSelection()
            R.id.item_transaction -> transactionItem.toggleSelection()
            // Created-by and assigned-to each act as a pair where only one can be selected.
            // Clicking a selected option keeps it selected, so only Clear All can deselect both of
            // a pair.
            R.id.item_create_by_me -> {
                createByMeItem.setFilterSelected(true)
                createByOthersItem.setFilterSelected(false)
            }
            R.id.item_create_by_others -> {
                createByMeItem.setFilterSelected(false)
                createByOthersItem.setFilterSelected(true)
            }
            R.id.item_assigned_to_me -> {
                assignedToMeItem.setFilterSelected(true)
                assignedToOthersItem.setFilterSelected(false)
            }
            R.id.item_assigned_to_others -> {
                assignedToMeItem.setFilterSelected(false)
                assignedToOthersItem.setFilterSelected(true)
            }

        }
        // Apply stays enabled after rows are deselected if an earlier selection exists, so the
        // previous filter can be removed.
        applyButton.isEnabled = hasSelection() || selectedItems?.isNotEmpty() == true
        updateMenu(hasSelection())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_text) {
            resetSelection()
            return true
        } else {
            // Any item other than Clear All, such as the up button enabled in setupToolbar,
            // cancels without a result and finishes the activity.
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }
        // Reached only for items other than Clear All, after the activity has already been asked
        // to finish.
        return super.onOptionsItemSelected(item)
    }
}
