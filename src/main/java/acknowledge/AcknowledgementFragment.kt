/*
 * Drives the acknowledgement step of the new-action flow on top of NewActionFragment, using an
 * AcknowledgementViewModel scoped to the host activity. When its view is created, it finds the
 * member-select and additional-options fragments by tag and gives them that same view model, so
 * all three read and write one shared state.
 */
package acknowledge

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.mepsdk.R
import action.NewActionFragment
import action.MemberSelectFragment

internal class AcknowledgementFragment : NewActionFragment<AcknowledgementViewModel>() {
    /**
     * basically, if there is no pending file, set force reading flag as false.
     */
    override fun onNextClicked() {
        // The base step runs first, and only then is the pending-file check made.
        super.onNextClicked()
        if (!viewModel.hasPendingFiles()) {
            viewModel.forceReading = false
        }
    }

    /**
     * The title switches to the review wording when a template transaction or an existing
     * transaction is present.
     */
    override fun getActionTitle(): String = if (viewModel.templateTransaction != null || viewModel.hasTransaction()) requireContext().getString(R.string.review_details_to_acknowledge) else requireContext().getString(R.string.Add_details_to_acknowledge)
    override fun getActionIconRes(): Int = R.drawable.ic_new_acknowledgement

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both lookups go through the parent manager, so they only find fragments added there
        // under these exact tags; anything else found under a tag is left untouched.
        var selectMemberFrag = parentFragmentManager.findFragmentByTag("fragment_select_assignee")
        if (selectMemberFrag is MemberSelectFragment) {
            selectMemberFrag.viewModel = viewModel
        }
        selectMemberFrag = parentFragmentManager.findFragmentByTag("fragment_additional_opts")
        if (selectMemberFrag is AdditionalOptionsFragment) {
            selectMemberFrag.viewModel = viewModel
        }
        // Additional options are always shown for acknowledgements.
        additionalOptions.visibility = View.VISIBLE
    }

    public override val requestFrom: String
        get() = "NEW_ACKNOWLEDGEMENT"

    override fun createViewModel(): AcknowledgementViewModel {
        // Scoping to the activity means every fragment asking the same provider gets this one
        // instance.
        return ViewModelProvider(requireActivity())[AcknowledgementViewModel::class.java]
    }

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = AcknowledgementFragment()
            val args = Bundle()
            // A null binder id is stored as an empty string.
            args.putString("dest_binder_id", destBinderId ?: "")
            args.putString(
                "REQUEST_FROM",
                "NEW_ACKNOWLEDGEMENT"
            )
            fragment.arguments = args
            return fragment
        }
    }
}
