/*
 * Builds the screen for a new file request on top of NewActionFragment, backed by one
 * FileRequestViewModel kept at activity scope. onViewCreated hands that same view model to the
 * assignee and options fragments already present under their tags, so all three screens edit one
 * shared draft. The title changes once a template or existing transaction is loaded.
 */
package app.filerequest

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import acknowledge.AdditionalOptionsFragment
import action.MemberSelectFragment
import action.NewActionFragment
import com.belrazo.mepsdk.R

class FileRequestFragment : NewActionFragment<FileRequestViewModel>() {

    companion object {

        fun newInstance(binderIdFrom: String?): Fragment {
            val args = Bundle()
            // A null binder id is stored as an empty string, so the argument is always present.
            args.putString("dest_binder_id", binderIdFrom ?: "")
            args.putString("REQUEST_FROM", "NEW_FILE_REQUEST")
            val fragment = FileRequestFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun createViewModel(): FileRequestViewModel {
        // Scoped to the activity, not the fragment, so the tagged child screens below can share
        // this instance.
        return ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)
    }

    override fun getActionIconRes(): Int {
        return R.drawable.ic_new_file_request
    }

    override fun getActionTitle(): String {
        // Editing a template or an existing transaction shows the review title; a blank request
        // shows the describe title.
        return if (viewModel.templateTransaction != null || viewModel.hasTransaction()) {
            requireContext().getString(R.string.review_file_request_details)
        } else {
            requireContext().getString(R.string.Describe_your_file_request)
        }
    }

    override val requestFrom: String
        get() = "NEW_FILE_REQUEST"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe casts skip any tag that is absent or holds another fragment type.
        val fm = parentFragmentManager
        (fm.findFragmentByTag("fragment_select_assignee") as? MemberSelectFragment)?.viewModel = viewModel
        (fm.findFragmentByTag("fragment_additional_opts") as? AdditionalOptionsFragment)?.viewModel = viewModel
        additionalOptions.visibility = View.VISIBLE
        // File requests collect files from the assignee, so the add-file button and attachment
        // list stay hidden.
        addFileButton.visibility = View.GONE
        attachmentsList.visibility = View.GONE
    }
}
