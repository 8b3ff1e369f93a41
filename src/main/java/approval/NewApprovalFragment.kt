package approval

import action.MemberSelectFragment
import action.NewActionFragment
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.mepsdk.R

/**
 * First screen of a new approval: title, description, due date and attachments (from
 * [NewActionFragment]); next picks who needs to approve.
 */
class NewApprovalFragment : NewActionFragment<ApprovalViewModel>() {

    override fun getActionTitle(): String =
        requireContext().getString(if (viewModel.hasTransaction()) R.string.review_details else R.string.add_details)

    override fun getActionIconRes(): Int = R.drawable.ic_action_type_approval

    override val requestFrom: String
        get() = REQUEST_FROM

    override fun createViewModel(): ApprovalViewModel {
        // Scoped to the activity, so the assignee and due date screens share this instance.
        return ViewModelProvider(requireActivity())[ApprovalViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fragments restored by the fragment manager have lost their view model field.
        val selectMemberFrag = parentFragmentManager.findFragmentByTag("fragment_select_assignee")
        if (selectMemberFrag is MemberSelectFragment) {
            selectMemberFrag.viewModel = viewModel
        }
        additionalOptions.visibility = View.GONE
    }

    companion object {
        private const val REQUEST_FROM = "NEW_APPROVAL"

        fun newInstance(destBinderId: String?): Fragment {
            val fragment = NewApprovalFragment()
            val args = Bundle()
            args.putString("dest_binder_id", destBinderId ?: "")
            args.putString("REQUEST_FROM", REQUEST_FROM)
            fragment.arguments = args
            return fragment
        }
    }
}
