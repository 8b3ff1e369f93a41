/*
 * Shows one review switch whose meaning depends on the concrete type of the shared view model. For
 * an AcknowledgementViewModel it edits forceReading, and it can only be enabled when there are
 * pending files. For a FileRequestViewModel it edits singleStep. Any other view model leaves the
 * default texts and an unbound switch.
 */
package acknowledge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.switchmaterial.SwitchMaterial
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import action.ActionViewModel
import app.filerequest.FileRequestViewModel

internal class AdditionalOptionsFragment : BaseFragment() {

    private lateinit var reviewSwitch: SwitchMaterial
    /**
     * Must be assigned before onViewCreated, either through newInstance or by the host's tag
     * lookup; otherwise the first read throws.
     */
    lateinit var viewModel: ActionViewModel

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu first keeps items inflated by other fragments out of this screen.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        val tvRequireReview = view.findViewById<TextView>(R.id.tv_require_attachment_review)
        val tvRequireReviewDes =
            view.findViewById<TextView>(R.id.tv_require_attachment_review_des)
        reviewSwitch = view.findViewById(R.id.require_attachment_review_switch)
        // viewModel is a mutable property, so Kotlin will not smart-cast it here; each use below
        // casts explicitly.
        if (viewModel is AcknowledgementViewModel) {
            tvRequireReview.setText(R.string.Require_Attachment_Review)
            tvRequireReviewDes.setText(R.string.If_enabled_all_attachments_must_be_opened_by_the_asignee_before_acknowledging)
            val hasUploadedFiles = viewModel.hasPendingFiles()
            Log.d("AdditionalOptions", "onViewCreated: hasUploadedFiles=$hasUploadedFiles")
            reviewSwitch.isEnabled = hasUploadedFiles
            // Without files the flag is forced false before the switch reads it, so a disabled
            // switch can never show as checked.
            if (!hasUploadedFiles) {
                Log.d("AdditionalOptions", "onViewCreated: no attachments, reset force reading flag.")
                (viewModel as AcknowledgementViewModel).forceReading = false
            }
            reviewSwitch.isChecked = (viewModel as AcknowledgementViewModel).forceReading
            // The listener is attached after the initial isChecked, so only user toggles write
            // back to the view model.
            reviewSwitch.setOnCheckedChangeListener { _, isChecked ->
                (viewModel as AcknowledgementViewModel).forceReading = isChecked
            }
        } else if (viewModel is FileRequestViewModel) {
            tvRequireReview.setText(R.string.Require_review)
            tvRequireReviewDes.setText(R.string.If_enabled_the_file_request_creator_will_be_required_to_review_files_after_submission)
            reviewSwitch.isChecked = (viewModel as FileRequestViewModel).singleStep
            reviewSwitch.setOnCheckedChangeListener { _, isChecked ->
                (viewModel as FileRequestViewModel).singleStep = isChecked
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_additional_options, container, false)
    }

    companion object {
        /**
         * The view model is kept only in a field, not in arguments, so a recreated instance needs
         * the host to assign it again.
         */
        fun <T : ActionViewModel> newInstance(viewModel: T): Fragment {
            val fragment = AdditionalOptionsFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }
}
