/*
 * Lets the user enter a due period of 1–99 days or weeks. On Done it writes that period in
 * milliseconds to the shared ActionViewModel's expiryDateLiveData, or 0 when the field is empty,
 * then pops itself off the back stack. The view model is set only through newInstance, so an
 * instance re-created by the system has none and just pops.
 */
package action

import android.os.Bundle
import android.text.InputFilter
import android.text.Spanned
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.fragment.app.Fragment
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.mepsdk.R
import app.board.helpers.CollectionUtils
import util.StringUtils
import core.AppContext

class CustomDueDateFragment : BaseFragment() {
    private lateinit var viewModel: ActionViewModel
    private lateinit var mNumberEt: TextInputEditText
    private lateinit var mDaysOrWeeksTv: AutoCompleteTextView
    /**
     * 0 selects days and 1 selects weeks, matching the adapter's order; it stays 0 until the user
     * picks a unit.
     */
    private var unitIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mNumberEt = view.findViewById<TextInputEditText>(R.id.et_number)
        // Limits typed input to values from 1 to 99.
        mNumberEt.setFilters(arrayOf<InputFilter>(NumberRangeFilter()))
        mDaysOrWeeksTv = view.findViewById<AutoCompleteTextView>(R.id.tv_days_weeks)
        val daysWeeks = CollectionUtils.asList(
            getString(R.string.days),
            getString(R.string.weeks)
        )
        val arrayAdapter: ArrayAdapter<String?> = ArrayAdapter<String?>(
            requireContext(),
            android.R.layout.simple_list_item_1, daysWeeks
        )
        mDaysOrWeeksTv.setAdapter(arrayAdapter)
        mDaysOrWeeksTv.setOnItemClickListener { parent, view1, position, id ->
            this.onUnitSelected(
                parent, view1,
                position, id
            )
        }
    }

    private fun onUnitSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        unitIndex = position
    }

    public override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so that Done is the only item in the menu.
        menu.clear()
        inflater.inflate(R.menu.menu_done, menu)
        val savingItem = menu.findItem(R.id.mi_done)
        val name = SpannableString(AppContext.getString(R.string.Done))
        // Tints the Done label with colorPrimary, falling back to 0 if the attribute is missing.
        name.setSpan(
            ForegroundColorSpan(
                MaterialColors.getColor(
                    requireContext(),
                    R.attr.colorPrimary,
                    0
                )
            ), 0, name.length, 0
        )
        savingItem.setTitle(name)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.mi_done) {
            if (!::viewModel.isInitialized) {
                // Re-created by the system without a view model, so nothing can be stored.
                parentFragmentManager.popBackStack()
                return true
            }
            var result = 0
            if (!TextUtils.isEmpty(mNumberEt.getText()?.let { StringUtils.trim(it) })) {
                val number = Integer.parseInt(
                    StringUtils.trim(
                        mNumberEt.getText().toString()
                    ).toString()
                )
                Log.d(
                    TAG,
                    "onOptionsItemSelected: input=" + number + ", selectionIndex=" + unitIndex
                )
                // The second unit option is weeks
                result = if (unitIndex == 0) {
                    number
                } else {
                    number * 7
                }
                // For example, 3 with weeks gives 21, which is stored as 21 ×
                // TimeIntervalHelper.millisPerDay.
                viewModel.expiryDateLiveData.value =
                    result * TimeIntervalHelper.millisPerDay
                Log.d(
                    TAG,
                    "onOptionsItemSelected: converted due date -> " + viewModel.expiryDateLiveData.value
                )
            } else {
                Log.d(TAG, "onOptionsItemSelected: clear due date")
                // 0 stands for a cleared due date.
                viewModel.expiryDateLiveData.value = 0
            }
            parentFragmentManager.popBackStack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Joins the existing text with the new input and keeps it (returns null) only if the result
     * parses to a value from 1 to 99. Otherwise it returns "", which drops the new input. For
     * example, "9" then "9" gives 99 and is accepted, a further "9" gives 999 and is rejected, and
     * a lone "0" or any non-numeric input is rejected.
     */
    internal class NumberRangeFilter : InputFilter {
        private val min = 1
        private val max = 99

        public override fun filter(
            source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int,
            dend: Int
        ): CharSequence? {
            try {
                var input = dest.toString() + source
                val value = input.toInt()
                if (max >= value && value >= min) {
                    return null
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            // Return empty string,if the value of string entered does not match range
            return ""
        }
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_action_custom_due_date, container, false)
    }

    companion object {
        private const val TAG = "CustomDueDateFragment"

        /**
         * The view model is held only in the lateinit field, not in the arguments.
         */
        fun <T : ActionViewModel> newInstance(viewModel: T): Fragment? {
            val fragment = CustomDueDateFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }
}
