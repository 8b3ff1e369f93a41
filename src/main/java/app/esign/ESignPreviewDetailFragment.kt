/*
 * Shows a signature file in preview mode inside a flow-step editor, with one Send or Save menu
 * action that commits through the activity-scoped SignatureViewModel. Feed callbacks do nothing,
 * editing is off, and refreshView marks the step view holder as a preview. On send, a locked or
 * deleted shared step is first matched to a started step of the open flow; a locked step raises an
 * alert, a deleted one is moved before the commit. The view model's commit state drives the menu
 * and closes the page on success, and commit errors open a dialog. viewModel is set in onCreate,
 * before the view and menu callbacks use it.
 */
package app.esign

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.binder.model.WorkflowStep
import app.esign.ui.SignStepViewHolder
import app.esign.ui.SignatureDetailFragment
import app.payload.ItemPayload
import app.util.AppManager
import app.util.WorkflowUtil
import action.ActionCommitError
import action.CommitStatus
import action.showCommitErrorDialog

import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.ui.flow.step.NewFlowStepActivity
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

import org.greenrobot.eventbus.EventBus

import org.parceler.Parcels

class ESignPreviewDetailFragment : SignatureDetailFragment() {

    /**
     * Obtained with ViewModelProvider(requireActivity()), so it is shared with the hosting
     * activity; reading it before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SignatureViewModel
    /**
     * Set in onCreateOptionsMenu; it stays null until the menu is built, which is why the
     * commit-state handler uses safe calls.
     */
    private var sendMenuItem: MenuItem? = null

    companion object Factory {
        /**
         * The file is copied into a BinderFileVO and wrapped with Parceler under "BinderFileVO",
         * so readers must get it back with Parcels.unwrap.
         */
        fun newInstance(binderId: String?, signatureVo: SignatureFile?): ESignPreviewDetailFragment {
            val args = Bundle()
            args.putString("binderId", binderId)
            val files = BinderFileVO()
            files.copyFrom(signatureVo)
            args.putParcelable("BinderFileVO", Parcels.wrap(files))
            args.putBoolean("extra_need_clear_focus_for_edittext", true)
            return ESignPreviewDetailFragment().apply { arguments = args }
        }
    }

    override fun isToolbarVisible() = false

    override fun canEditBinder() = false

    override fun shouldInvalidateMenu() = false

    /**
     * Only hides the progress indicator; no data is reloaded.
     */
    override fun refresh() {
        hideProgress();
    }

    /**
     * Feed changes are ignored here and in the three callbacks below, so the preview gets no
     * incremental updates.
     */
    override fun showNewItems(items: List<BinderFeed>?) {
    }

    override fun showUpdates(items: List<BinderFeed>?) {
    }

    override fun showRemovedItems(items: List<BinderFeed>?) {
    }

    override fun showAddedItems(items: List<BinderFeed>?) {
    }

    /**
     * Every item action opens ESignActivity for the view model's binder and signature file; the
     * entity e is not used.
     */
    override fun onItemAction(e: EntityBase?) {
        startActivity(
            ESignActivity.newIntent(
                requireContext(), viewModel.binderId,
                viewModel.signatureFile, 2
            )
        )
    }

    override fun refreshView() {
        // Returns early when flowHelper is null; any other type than SignStepViewHolder would
        // throw ClassCastException at the cast.
        val holder = (flowHelper ?: return) as SignStepViewHolder
        holder.mIsPreview = true
        // Expiry is hidden only for an existing binder with a non-empty template key; this method
        // never sets the flag back to false.
        if (viewModel.isExistingBinder && !TextUtils.isEmpty(viewModel.templateKey)) {
            holder.mHideExpiry = true
        }
        holder.mNotStarted = viewModel.isSharedSignature
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(SignatureViewModel::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items added by the parent or activity, so only the preview menu
        // remains.
        menu.clear()

        inflater.inflate(R.menu.menu_action_preview, menu)
        sendMenuItem = menu.findItem(R.id.menu_item_send)
        // The item starts enabled, and nothing in this class disables it later.
        updateSendMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_send) {
            // A locked step (status 20 or 30) of a shared signature, in an open flow that can't be
            // edited, is matched to the next started step or else the last step; if one exists the
            // alert is shown and the commit is skipped. If none exists, the commit below still
            // runs.
            if (viewModel.isSharedSignature && viewModel.flowStep?.isLocked() == true) {
                if (viewModel.isFlowOpen() && !viewModel.canEditWorkflow()) {
                    Log.d("ESignPreviewDetailFragment", "onOptionsItemSelected: the step is finished.")
                    // find the next started flow step
                    var nextStep = viewModel.nextStartedFlowStep()
                    if (nextStep == null) {
                        Log.d("ESignPreviewDetailFragment", "onOptionsItemSelected: if flow completed, get the last step.")
                        nextStep = viewModel.lastFlowStep()
                    }

                    Log.d("ESignPreviewDetailFragment", "onOptionsItemSelected: nextStep=$nextStep")
                    // we still can find the next flow
                    if (nextStep != null) {
                        showStepCompletedAlert(nextStep)
                        return true
                    }
                }
            }
            // A deleted step of a shared signature in an open flow is moved to the next started
            // step when there is one, and the commit then goes ahead.
            if (viewModel.isSharedSignature && viewModel.flowStep?.isDeleted == true) {
                if (viewModel.isFlowOpen()) {
                    Log.d("ESignPreviewDetailFragment", "onOptionsItemSelected: the step is removed.")
                    // find the next started flow step
                    val nextStep = viewModel.nextStartedFlowStep()
                    Log.d("ESignPreviewDetailFragment", "onOptionsItemSelected: will be added after $nextStep")
                    if (nextStep != null) {
                        viewModel.flowStep = nextStep
                    }
                }
            }
            // The result comes back through stateLiveData, not as a return value.
            viewModel.commit();
        }
        // Super runs even after the send is handled, so the superclass decides the returned value.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // Both observers are tied to viewLifecycleOwner and stop when the view is destroyed.
        viewModel.stateLiveData.observe(viewLifecycleOwner, { onSendStatusChanged(it) })
        viewModel.errorLiveData.observe(viewLifecycleOwner, { handleFlowEvent(it) })
    }

    // a step counts as locked when its status is 20 or 30
    private fun WorkflowStep.isLocked(): Boolean {
        val status = this.status
        return status == 20 || status == 30
    }

    /**
     * COMMITTING swaps the send item for a progress layout, COMMITTED closes the page, and FAILED
     * removes the action view so the title shows again; null and other states are ignored.
     */
    private fun onSendStatusChanged(state: CommitStatus?) {
        when (state) {
            CommitStatus.COMMITTING -> {
                sendMenuItem?.setActionView(R.layout.toolbar_item_progress);
            }
            CommitStatus.COMMITTED -> {
                closePage()
            }
            CommitStatus.FAILED -> {
                sendMenuItem?.actionView = null;
            }
            else -> {}
        }
    }

    private fun updateSendMenu(enabled: Boolean) {
        Log.d("ESignPreviewDetailFragment", "updateSendMenu: enabled=$enabled")
        val title =
            if (viewModel.isExistingBinder)
                getString(R.string.Save)
            else
                getString(R.string.Send)

        // use an disabled color for the title when it is disabled;
        // while use primary color when it is enabled
        val ssTitle = SpannableString(title)
        val colorSpan = ForegroundColorSpan(
            if (enabled)
                MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)
            else
                MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, 0)
        )
        // The span covers the whole title; if the color attribute can't be resolved,
        // MaterialColors.getColor returns the default 0.
        ssTitle.setSpan(colorSpan, 0, ssTitle.length, 0);

        sendMenuItem?.isEnabled = enabled
        sendMenuItem?.title = ssTitle
    }

    private fun closePage() {
        // Listeners get the EventBus post and the local broadcast before the activity finishes.
        EventBus.getDefault().post(ItemPayload(this, 213))
        LocalBroadcastManager.getInstance(requireContext())
            .sendBroadcast(Intent("action_close_page_from_content_library"));
        requireActivity().finish()
    }

    private fun showStepCompletedAlert(nextStep: WorkflowStep) {
        val binder = Binder2(viewModel.binderId);
        // Both indexes come from a Binder2 built from binderId; the proposed position is nextIndex
        // + 1, so a next index of 2 offers step 3.
        val curIndex = WorkflowUtil.getStepIndex(binder, viewModel.flowStep?.baseObject)
        val nextIndex = WorkflowUtil.getStepIndex(binder, nextStep.baseObject)
        Log.d("ESignPreviewDetailFragment", "showStepCompletedAlert: pos=$curIndex");
        // Not cancelable, so the user has to choose one of the two buttons.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.step_completed_by_assignee, curIndex))
            .setCancelable(false)
            .setMessage(getString(R.string.add_this_as_step_x_instead, curIndex, nextIndex + 1))
            .setPositiveButton(getString(R.string.add_step)) { _, _ ->
                onAddStepClicked(nextStep)
            }
            .setNegativeButton(R.string.Cancel) { _, _ ->
                onCancelStepClicked();
            }
            .show()
    }

    private fun onAddStepClicked(nextStep: WorkflowStep) {
        Log.d("ESignPreviewDetailFragment", "showStepCompletedAlert: click positive button");
        // Moves the step and commits again; on success the state observer closes the page.
        viewModel.flowStep = nextStep
        viewModel.commit();
    }

    // cancel to add the step, then close the page
    private fun onCancelStepClicked() {
        // When NewFlowStepActivity.appContext is an Activity, every other activity is popped
        // through AppManager; otherwise only the current activity finishes.
        if (NewFlowStepActivity.appContext is Activity) {
            AppManager.getInstance().popActivitiesExcept(NewFlowStepActivity.appContext as Activity)
        } else {
            requireActivity().finish()
        }
    }

    private fun handleFlowEvent(event: ActionCommitError) {
        showCommitErrorDialog(event, requireContext(), viewModel)
    }

}
