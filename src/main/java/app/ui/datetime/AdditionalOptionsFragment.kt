package app.ui.datetime

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import action.ActionViewModel
import app.callback.ProfileInteractorImpl
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import todo.CustomButtonDatePickerDialog

private const val TAG = "AdditionalOptionsFragment"

/**
 *  This fragment is used to help editing additional options, such as the remind date and
 *  the edit and complete permissions.
 */
class AdditionalOptionsFragment : BaseFragment(), CustomButtonDatePickerDialog.OnCustomButtonClickListener {
    /**
     * Assigned by newInstance through setViewModel and read by every handler below. A fragment the
     * system recreates takes the activity's NewTodoViewModel, the one NewTodoFragment shares.
     */
    private lateinit var viewModel: NewTodoViewModel

    /**
     * Bound in onViewCreated; updateRemindText writes the formatted reminder into it or empties
     * it.
     */
    private lateinit var etRemindMe: TextInputEditText

    private fun setViewModel(viewModel: NewTodoViewModel) {
        this.viewModel = viewModel
    }

    // requestType: 1 = edit control, 2 = complete control; type: 0 = anyone, 10 = internal, 20 = assignee
    private fun checkedIdToType(requestType: Int, checkedId: Int): Int {
        // Unmatched ids fall through to 0, so a cleared group (checkedId -1) or an unknown button
        // saves the anyone type; for example, requestType 2 with the assignee button gives 20.
        when (requestType) {
            1 -> {
                if (checkedId == R.id.radio_btn_todo_edit_control_anyone) {
                    return 0
                }
                if (checkedId == R.id.radio_btn_todo_edit_control_internal) {
                    return 10
                }
            }
            2 -> {
                if (checkedId == R.id.radio_btn_todo_complete_control_anyone) {
                    return 0
                }
                if (checkedId == R.id.radio_btn_todo_complete_control_internal) {
                    return 10
                }
                if (checkedId == R.id.radio_btn_todo_complete_control_assignee) {
                    return 20
                }
            }
        }
        return 0
    }

    private fun onRemindDateClick(view: View) {
        Log.d(TAG, "onViewCreated: set reminder date")
        // The same tag string is what onCustomButtonClick matches on to clear the reminder.
        DateTimePicker.showReminderPicker(context, this, viewModel.getReminderTime(),
                "REMIND_DATE_PICKER", this) { time ->
            onRemindDateSelected(time)
        }
    }

    private fun onRemindDateSelected(time: Long) {
        viewModel.setReminderTime(time)
        updateRemindText()
    }

    private fun updateRemindText() {
        val date = viewModel.getReminderTime()
        // 0 means no reminder and empties the field; any other value is formatted as a date.
        if (date != 0L) {
            etRemindMe.setText(getString(R.string.remind_me_on, UiUtils.formatTimestamp(date)))
        } else {
            etRemindMe.setText("")
        }
    }

    // Inverse of checkedIdToType
    private fun typeToCheckedId(requestType: Int, type: Int): Int {
        // 0 means no match, and onViewCreated then leaves the group as laid out; for example,
        // requestType 1 with type 20 gives 0, since edit control has no assignee option.
        var checkedId = 0 // Assume we won't find a match
        when (requestType) {
            1 -> when (type) {
                0 -> checkedId = R.id.radio_btn_todo_edit_control_anyone
                10 -> checkedId = R.id.radio_btn_todo_edit_control_internal
            }
            2 -> when (type) {
                0 -> checkedId = R.id.radio_btn_todo_complete_control_anyone
                10 -> checkedId = R.id.radio_btn_todo_complete_control_internal
                20 -> checkedId = R.id.radio_btn_todo_complete_control_assignee
            }
        }
        return checkedId
    }

    override fun onCustomButtonClick(tag: String?, src: View) {
        when (tag) {
            "REMIND_DATE_PICKER" -> {
                // Resets to 0, the no-reminder value that updateRemindText shows as an empty
                // field.
                viewModel.setReminderTime(0L)
                updateRemindText()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing before calling super removes items added so far, so this screen shows an empty
        // menu.
        menu.clear() // No menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without this flag onCreateOptionsMenu is not called, so the menu would not be cleared.
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        if (!this::viewModel.isInitialized) {
            viewModel = ViewModelProvider(requireActivity()).get(NewTodoViewModel::class.java)
        }
        etRemindMe = view.findViewById(R.id.et_remind_me)
        etRemindMe.setOnClickListener { view ->
            onRemindDateClick(view)
        }

        // Only a positive time fills the field; otherwise it keeps the layout's own text.
        if (viewModel.getReminderTime() > 0) {
            updateRemindText()
        }

        // Setup edit and complete control settings
        val editID = R.id.radio_group_todo_edit_control
        val editableControl = view.findViewById<RadioGroup>(editID)
        val completableControl = view.findViewById<RadioGroup>(R.id.radio_group_todo_complete_control)
        val radioInternal = view.findViewById<RadioButton>(R.id.radio_btn_todo_complete_control_internal)
        // The internal option depends on the first assignee; enabled when there is none
        val canSelectInternal = if (viewModel.assignees.isNotEmpty()) {
            viewModel.assignees[0].isBasicType
        } else true
        Log.d(TAG, "onViewCreated: canSelectInternal=$canSelectInternal")
        radioInternal.isEnabled = canSelectInternal
        // The listeners are attached before the initial check calls, so presetting fires them and
        // writes the same type back into the view model.
        editableControl.setOnCheckedChangeListener { group, checkedId ->
            onEditControlChanged(group, checkedId)
        }
        completableControl.setOnCheckedChangeListener { group, checkedId ->
            onCompleteControlChanged(group, checkedId)
        }
        var checkedId = typeToCheckedId(1, viewModel.getEditableControl())
        if (checkedId != 0) {
            editableControl.check(checkedId)
        }
        checkedId = typeToCheckedId(2, viewModel.getCompletableControl())
        if (checkedId != 0) {
            completableControl.check(checkedId)
        }
        val editControlGroup = view.findViewById<Group>(R.id.edit_controls_group)
        // isEnterprise is true when the binder info says the user is not an org member, and in
        // that case the edit control group is hidden.
        val isEnterprise = !ProfileInteractorImpl.getInstance().binderInfo.isOrgMember
        editControlGroup.visibility = if (isEnterprise) View.GONE else View.VISIBLE
    }

    private fun onEditControlChanged(group: RadioGroup, checkedId: Int) {
        viewModel.setEditableControl(checkedIdToType(1, checkedId))
    }

    private fun onCompleteControlChanged(group: RadioGroup, checkedId: Int) {
        viewModel.setCompletableControl(checkedIdToType(2, checkedId))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_todo_additional_options, container, false)
    }

    companion object Factory {
        /**
         * Casts to NewTodoViewModel, so any other ActionViewModel throws ClassCastException here.
         */
        fun <V : ActionViewModel> newInstance(viewModel: V): Fragment {
            val f = AdditionalOptionsFragment()
            f.setViewModel(viewModel as NewTodoViewModel)
            return f
        }
    }
}
