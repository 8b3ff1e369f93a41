package app.ui.datetime

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import action.NewActionFragment
import com.belrazo.mepsdk.R

class NewTodoFragment : NewActionFragment<NewTodoViewModel>() {
    override val requestFrom: String
        get() = REQUEST_FROM

    override fun createViewModel(): NewTodoViewModel {
        // Activity scope lets AdditionalOptionsFragment get this same instance after the system
        // recreates it.
        return ViewModelProvider(requireActivity()).get<NewTodoViewModel>(NewTodoViewModel::class.java)
    }

    override fun getActionIconRes(): Int {
        return R.drawable.ic_new_todo
    }

    override fun getActionTitle(): String {
        return requireContext().getString(if (viewModel.hasTransaction()) R.string.review_details else R.string.add_details)
    }

    private fun onAddDetailsClick(view: View) {
        val ft = parentFragmentManager
        val additionalOptsFrag = AdditionalOptionsFragment.newInstance(viewModel)
        // add rather than replace keeps this fragment under the options screen, so pressing back
        // pops the options and returns here.
        ft.beginTransaction()
                .add(R.id.fragment_container, additionalOptsFrag, "fragment_additional_opts")
                .addToBackStack(null)
                .commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // "Add details ..." is only shown outside of flow steps
        if (viewModel.flowStep == null && viewModel.getOriginalTodo()?.workflowStep == null) {
            additionalOptions.visibility = View.VISIBLE
            additionalOptions.setOnClickListener { view -> onAddDetailsClick(view) }
        } else {
            additionalOptions.visibility = View.GONE
        }
    }

    companion object Factory {
        private const val REQUEST_FROM = "NEW_TODO"

        fun newInstance(binderIdFrom: String?): Fragment {
            // Create Fragment
            val fragment = NewTodoFragment()

            // Supply arguments bundle
            val args = Bundle()
            // A null binder id is stored as an empty string.
            args.putString("dest_binder_id", binderIdFrom ?: "")
            // This is the same value that the requestFrom property returns.
            args.putString("REQUEST_FROM", REQUEST_FROM)
            fragment.arguments = args

            return fragment
        }
    }
}
