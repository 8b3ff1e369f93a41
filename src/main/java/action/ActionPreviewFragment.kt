package action

import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.DateTimeUtils
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.google.android.material.color.MaterialColors

/**
 * Last step of a new action: shows what will be sent (title, description, due date, assignees,
 * attachments) and sends it with the toolbar's Send item. COMMITTED closes the activity, FAILED
 * shows the commit error dialog.
 */
class ActionPreviewFragment : Fragment() {
    private var viewModel: ActionViewModel? = null
    private var sendItem: MenuItem? = null

    fun setViewModel(viewModel: ActionViewModel) {
        this.viewModel = viewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val vm = viewModel ?: return
        val draft = vm.draft
        view.findViewById<TextView>(R.id.tv_preview_title).text = draft.title
        view.findViewById<TextView>(R.id.tv_preview_description).text = draft.description
        view.findViewById<TextView>(R.id.tv_preview_due_date).text =
            if (draft.dueDate > 0) DateTimeUtils.formatDate(draft.dueDate, false) else getString(R.string.no_due_date)
        view.findViewById<TextView>(R.id.tv_preview_assignees).text =
            vm.assignees.joinToString(", ") { it.getName() ?: "" }
        view.findViewById<TextView>(R.id.tv_preview_attachments).text =
            vm.pendingFiles.joinToString("\n") { it.getName() ?: "" }
        vm.stateLiveData.observe(viewLifecycleOwner) { status -> onCommitStatus(status) }
        vm.errorLiveData.observe(viewLifecycleOwner) { error ->
            showCommitErrorDialog(error, requireContext(), vm) { requireActivity().finish() }
        }
    }

    private fun onCommitStatus(status: CommitStatus?) {
        Log.d(TAG, "onCommitStatus: status=$status")
        when (status) {
            CommitStatus.COMMITTING -> sendItem?.setActionView(R.layout.toolbar_item_progress)
            CommitStatus.COMMITTED -> requireActivity().finish()
            CommitStatus.FAILED, CommitStatus.FLOW_STEP_INVALID_STATUS -> sendItem?.setActionView(null)
            else -> {
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        val send = SpannableString(getString(R.string.Send))
        send.setSpan(ForegroundColorSpan(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)), 0, send.length, 0)
        sendItem = menu.add(2022, MENU_SEND, 0, send).apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_SEND) {
            Log.d(TAG, "send: ")
            viewModel?.commit()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TAG = "ActionPreviewFragment"
        private const val MENU_SEND = 832

        fun newInstance(viewModel: ActionViewModel): ActionPreviewFragment {
            val fragment = ActionPreviewFragment()
            fragment.setViewModel(viewModel)
            return fragment
        }
    }
}
