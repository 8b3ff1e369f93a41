/*
 * Runs the screen that creates an e-sign action on top of NewActionFragment, sharing a
 * SignatureViewModel scoped to the host activity. The Next menu item either commits through the
 * view model or only updates the signature file, depending on shouldUseCommitFlow. In the commit
 * flow the item is labelled Send, and a host-supplied pre-action listener may confirm the step
 * first. Three LiveData streams drive the rest: a COMMITTED commit state opens a preview fragment
 * tagged "Esign_preview", save status drives the progress view and page close, and errors show a
 * dialog. While that preview is in the fragment manager, save-status and error handling here stand
 * aside.
 */
package app.esign

import action.ActionCommitError
import action.CommitStatus
import action.NewActionFragment
import action.showCommitErrorDialog
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.payload.ItemPayload
import com.google.android.material.color.MaterialColors
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.R
import com.belrazo.sdk.common.PreActionCallback
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import livechat.MEPClientDelegate

class NewESignFragment : NewActionFragment<SignatureViewModel>() {

    override fun getActionTitle(): String? {
        // A pending commit and an existing binder both show the review title; only a new,
        // uncommitted action shows the add-details title.
        return if (viewModel.pendingCommit) {
            requireContext().getString(R.string.review_details)
        } else if (viewModel.isExistingBinder) {
            requireContext().getString(R.string.review_details)
        } else {
            requireContext().getString(R.string.Add_details)
        }
    }

    override val requestFrom: String
        get() = "NEW_ESIGN"

    override fun getActionIconRes(): Int {
        return R.drawable.ic_new_e_sign
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val typedValue = TypedValue()
        // With resolveRefs true, the colour lands in typedValue.data; if context is null nothing
        // resolves and data keeps its default of 0.
        context?.theme?.resolveAttribute(R.attr.colorSurface, typedValue, true)
        view.setBackgroundColor(typedValue.data)

        addFileButton.visibility = View.GONE
        attachmentsList.visibility = View.GONE
        // The view model outlives this view, so a COMMITTED value left from earlier is reset
        // first; otherwise observe would deliver it at once and reopen the preview.
        viewModel.commitState.value = SignatureViewModel.CommitState.NONE;
        viewModel.commitState.observe(viewLifecycleOwner, ::onSubmitStateChanged)

        viewModel.stateLiveData.observe(viewLifecycleOwner, ::onSaveStateChanged)
        viewModel.errorLiveData.observe(viewLifecycleOwner, ::onEvent)

    }

    private fun onEvent(error: ActionCommitError) {
        // The preview on top reports its own errors.
        if (parentFragmentManager.findFragmentByTag("Esign_preview") != null) return
        showCommitErrorDialog(error, requireContext(), viewModel)
    }

    override fun createViewModel(): SignatureViewModel {
        // Scoped to the activity, so every fragment in it asking for this class gets the same
        // instance and state.
        return ViewModelProvider(requireActivity()).get(SignatureViewModel::class.java)
    }

    override fun onNextClicked() {
        // Syncs the form into the view model before it decides which path to take.
        syncActionData()
        if (viewModel.shouldUseCommitFlow()) {
            // The menu item serves as the anchor view for the host's pre-action UI; the !! throws
            // if the fragment has no host activity.
            val anchor = getHostActivity()!!.findViewById<View>(R.id.menu_item_next)
            showSubmitConfirm(anchor,false)
        } else {
            viewModel.updateSignatureFile()
        }
    }

    // Lets the host app confirm the submission first; a confirmed callback re-enters with turnOff set.
    private fun showSubmitConfirm(view: View, turnOff: Boolean) {
        val clientDelegate = MepClient.getClientDelegate() as MEPClientDelegate
        val listener = clientDelegate.preActionListener;
        // turnOff is true only on the re-entry after a positive confirmation, or the listener is
        // absent; both go straight to commit.
        if (listener != null && !turnOff) {
            Log.d("NewESignFragment", "onSignConfirmAction: WillSubmitESignListener triggered");
            listener.onPreAction(view, "", object : PreActionCallback<Boolean> {
                override fun handle(result: Boolean) {
                    Log.d("NewESignFragment", "handle: result = $result");
                    // A false result does nothing, so nothing is committed and the user stays on
                    // this screen.
                    if (result) {
                        showSubmitConfirm(view, true);
                    }
                }
            });
        } else {
            viewModel.commit();
        }
    }

    private fun onSubmitStateChanged(state: SignatureViewModel.CommitState?) {
        // Only COMMITTED reacts; the preview goes on the back stack, so Back returns here, and its
        // tag is what onEvent and onSaveStateChanged look for.
        if (state == SignatureViewModel.CommitState.COMMITTED) {
            parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container, ESignPreviewDetailFragment.newInstance(viewModel.binderId, viewModel.signatureFile), "Esign_preview")
                .addToBackStack(null)
                .commit()
        }
    }

    override fun updateNextState() {
        // Next is enabled exactly when the title is not empty.
        if (isTitleEmpty) {
            updateNextMenu(false)
        } else {
            updateNextMenu(true)
        }
    }

    override fun updateNextMenu(enable: Boolean) {
        if (viewModel.shouldUseCommitFlow()) {
            Log.d("NewEsignFragment", "updateNextMenu: enabled=$enable")
            // In the commit flow the title is rebuilt as a coloured span: primary when enabled,
            // the disabled colour otherwise, with 0 as fallback if an attribute is missing.
            val spannableString = SpannableString(getString(R.string.Send))
            val color = if (enable) MaterialColors.getColor(
                requireContext(),
                R.attr.colorPrimary,
                0
            ) else MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, 0)
            spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length, 0)
            // menuNext is null until the menu exists, so both updates are skipped then.
            menuNext?.isEnabled = enable
            menuNext?.title = spannableString
        } else {
            super.updateNextMenu(enable)
        }
    }

    private fun onSaveStateChanged(status: CommitStatus?) {
        // While the preview is on top, it handles the commit outcome.
        if (parentFragmentManager.findFragmentByTag("Esign_preview") != null) return
        when (status) {
            CommitStatus.COMMITTING -> {
                // Swaps the menu item for a spinner during the commit; FAILED removes it so the
                // user can retry.
                menuNext?.setActionView(R.layout.toolbar_item_progress)
            }

            CommitStatus.COMMITTED -> {
                // Posts an ItemPayload carrying this fragment and the number 213, then broadcasts
                // the close intent, then finishes the host activity.
                EventBus.getDefault().post(
                    ItemPayload(
                        this@NewESignFragment,
                        213
                    )
                )
                LocalBroadcastManager.getInstance(requireContext())
                    .sendBroadcast(Intent("action_close_page_from_content_library"))
                requireActivity().finish()
            }

            CommitStatus.FAILED -> {
                menuNext?.setActionView(null)
            }

            else -> {
                // ignore
            }
        }
    }

    companion object Factory {

        /**
         * The destination binder id goes into the arguments under "dest_binder_id"; a null id is
         * stored as is.
         */
        fun newInstance(destBinderId: String?): NewESignFragment {
            val bundle = Bundle()
            bundle.putString("dest_binder_id", destBinderId)
            val fragment = NewESignFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
