package app.flow

import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.mepsdk.R
import com.google.android.material.color.MaterialColors

/**
 * Last step of starting a workflow conversation from a template: its name and welcome message
 * (prefilled from the template), then Next to the flow preview, whose Create makes the conversation
 * (it observes the same activity-scoped [CreateFlowViewModel]).
 */
class AddDetailsFragment : Fragment() {
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var nameField: EditText
    private lateinit var descriptionField: EditText
    private var createItem: MenuItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_flow_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        nameField = view.findViewById(R.id.et_flow_name)
        descriptionField = view.findViewById(R.id.et_flow_description)
        nameField.setText(if (viewModel.flowName.isNotEmpty()) viewModel.flowName else viewModel.binderName)
        descriptionField.setText(if (viewModel.description.isNotEmpty()) viewModel.description else viewModel.workflow)
        viewModel.stateLiveData.observe(viewLifecycleOwner) { state ->
            when (state) {
                CommitState.COMMITTING -> createItem?.setActionView(R.layout.toolbar_item_progress)
                else -> createItem?.setActionView(null)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        val title = SpannableString(getString(R.string.Next))
        title.setSpan(ForegroundColorSpan(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)), 0, title.length, 0)
        createItem = menu.add(2022, MENU_CREATE, 0, title).apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_CREATE) {
            val name = nameField.text.toString().trim()
            // A conversation needs a name.
            if (name.isEmpty()) {
                nameField.error = getString(R.string.Required)
                return true
            }
            viewModel.flowName = name
            viewModel.description = descriptionField.text.toString()
            parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, FlowPreviewFragment.newInstance(viewModel.binder))
                .addToBackStack(null)
                .commit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val MENU_CREATE = 833

        fun create(): AddDetailsFragment = AddDetailsFragment()
    }
}
