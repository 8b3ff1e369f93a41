/*
 * Lists the to-do items of one transaction that must be acknowledged, showing each row from the
 * item's first referenced file and enabling submit only once every listed item has been opened.
 * onCreate rebuilds `binderTransaction` from the arguments and asks a new presenter to load it.
 * The presenter later calls the view callbacks at the end of the class, which rewrite
 * `attachments` and refresh the adapter and the submit button. A row tap opens the file in the
 * mandatory-read viewer and records the item id in `acknowledgedIds`. EventBus is registered in
 * onViewCreated and unregistered in onDestroyView, and its payloads can close the screen or show
 * blocking dialogs.
 */
package acknowledge

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.PageEntity
import com.belrazo.binder.model.entity.TodoEntity
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO
import com.belrazo.binder.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.mepsdk.R
import action.FileViewHolder
import app.binder.files.FileRequestLoader
import app.binder.model.WorkflowStep
import app.payload.ItemPayload
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels
import core.AppContext

class AcknowledgeAttachmentsFragment : PresenterFragment<AcknowledgeReviewPresenter>(),
    AcknowledgeReviewView {

    private lateinit var toolbar: Toolbar
    private lateinit var actionButton: Button

    /**
     * Set in onCreate only when the arguments carry "BinderTransactionVO". Every later step reads
     * it, so that argument is a precondition.
     */
    lateinit var binderTransaction: BinderTransaction

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: AttachmentAdapter

    /**
     * Backs the adapter. showFlowAttachments replaces its contents, showAcknowledged appends to
     * it, and showReviewed removes matching entries.
     */
    val attachments: MutableList<TodoEntity> = ArrayList()
    /**
     * Ids of items opened on this screen, held only in memory. They drive the row styling and the
     * submit-button state, and onItemClicked keeps them free of duplicates.
     */
    val acknowledgedIds: MutableList<String> = ArrayList()

    /**
     * Started in onViewCreated and cancelled in onDestroyView, so the load does not outlive the
     * view.
     */
    private var helper: FileRequestLoader? = null

    /**
     * The three base views are cast without checks. The review views are nullable so a layout may
     * omit them, and binding touches them only through safe calls.
     */
    class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnailView: ImageView = itemView.findViewById<View>(R.id.iv_thumbnail) as ImageView
        val nameView: TextView = itemView.findViewById<View>(R.id.tv_name) as TextView
        val descView: TextView = itemView.findViewById<View>(R.id.tv_des) as TextView

        val reviewButton: MaterialButton? = itemView.findViewById(R.id.tv_review)
        val reviewGroup: ViewGroup? = itemView.findViewById(R.id.group_review)
        val reviewIcon: ImageView? = itemView.findViewById(R.id.iv_review)

    }

    /**
     * Inner class, so it reads the fragment's `attachments`, `acknowledgedIds` and
     * `binderTransaction` directly.
     */
    inner class AttachmentAdapter : RecyclerView.Adapter<AttachmentViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
            val itemView = LayoutInflater.from(requireContext())
                .inflate(R.layout.mx_item_transaction_acknowledge_review_attachments, parent, false)
            return AttachmentViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return attachments.size
        }

        override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            val item = attachments[position]
            bindFirstFile(holder, item)
        }

        /**
         * Only the first reference is shown. An item with null or empty references gets no text,
         * styling or click listener from this call.
         */
        private fun bindFirstFile(holder: AttachmentViewHolder, item: TodoEntity) {
            val references = item.references
            if (!references.isNullOrEmpty()) {
                val refFile = references[0]
                bindItemContent(holder, refFile, item)
            }
        }

        private fun bindItemContent(
            holder: AttachmentViewHolder,
            file: EntityBase,
            item: TodoEntity
        ) {
            // Any entity that is not a BinderFile gets a blank name and a hidden description but
            // stays clickable. openAttachment also accepts PageEntity.
            if (file is BinderFile) {
                holder.nameView.text = FileViewHolder.getDisplayName(requireContext(), file)
                val sequence = FileViewHolder.getSubtitle(requireContext(), file)
                if (sequence.isNotEmpty()) {
                    holder.descView.text = sequence
                    holder.descView.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the description's space in the row.
                    holder.descView.visibility = View.INVISIBLE
                }
                FileViewHolder.bindThumbnail(file, holder.thumbnailView)
            } else {
                holder.nameView.text = ""
                holder.descView.visibility = View.INVISIBLE
            }
            // An opened item shows the check icon and the highlighted background. Other items show
            // the review button and no background.
            if (acknowledgedIds.contains(item.getId())) {
                holder.reviewIcon?.visibility = View.VISIBLE
                holder.reviewButton?.visibility = View.INVISIBLE
                holder.reviewGroup?.setBackgroundResource(R.drawable.transaction_attachment_review_send_2)
            } else {
                holder.reviewIcon?.visibility = View.INVISIBLE
                holder.reviewButton?.visibility = View.VISIBLE
                holder.reviewGroup?.background = null
            }
            // The listener is set on every bind, so a recycled holder always captures the item and
            // file of its current position.
            holder.itemView.setOnClickListener {
                onItemClicked(item, file, it)
            }
        }

        private fun onItemClicked(item: TodoEntity, file: EntityBase, view: View) {
            // Computed before the id is recorded. The first tap opens the file with reviewable =
            // true, and a second tap on the same row passes false.
            val reviewable = !acknowledgedIds.contains(item.getId())
            // A fresh Binder2 carries only the transaction's objectId into navigation.
            val binder = Binder2()
            binder.objectId = binderTransaction.objectId
            openAttachment(
                AppContext.getContext(),
                binder,
                file,
                reviewable,
                item
            )
            if (!acknowledgedIds.contains(item.getId())) {
                acknowledgedIds.add(item.getId())
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must be present. Otherwise `binderTransaction` stays uninitialized and the next
        // line fails.
        if (requireArguments().containsKey("BinderTransactionVO")) {
            val vo: BinderTransactionVO = Parcels.unwrap(requireArguments().getParcelable("BinderTransactionVO"))
            binderTransaction = vo.toBinderTransaction()
        }
        presenter = AcknowledgeReviewPresenter()
        presenter?.loadTransaction(binderTransaction)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_transaction_acknowledge_attachments, container,
            false
        )
    }

    /**
     * Pairs with the register call in onViewCreated, so events stop once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        helper?.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Up navigation closes the whole activity, and the result of super is still returned.
        if (id == android.R.id.home) {
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refreshes after the viewer returns, because onItemClicked changed `acknowledgedIds` while
     * the viewer was open. For example, after tapping the last unopened row, the row shows its
     * check icon and submit becomes enabled.
     */
    override fun onResume() {
        super.onResume()
        adapter.notifyDataSetChanged()
        updateSubmitButton()
    }

    /**
     * Type 222 closes the activity. Types 223 and 227 compare the tagged transaction with `==`,
     * and 224 compares the tagged step with this transaction's workflow step. Each tag is cast
     * without a check, so a tag of another type throws ClassCastException. Other types are
     * ignored.
     */
    @Subscribe
    fun onSubscribeEvent(payload: ItemPayload) {
        val type = payload.getType()
        when (type) {
            222 -> {
                requireActivity().finish()
            }
            223 -> {
                val deleted = payload.getTag() as BinderTransaction
                if (deleted == binderTransaction) {
                    showTypeDeletedDialog()
                }
            }
            224 -> {
                val step = payload.getTag() as WorkflowStep
                if (step == binderTransaction.workflowStep) {
                    showStepRemovedDialog()
                }
            }
            227 -> {
                val cancelled = payload.getTag() as BinderTransaction
                if (cancelled == binderTransaction) {
                    showFlowCanceledDialog()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before the views are bound. A delivered event only finishes the activity or
        // shows a dialog.
        EventBus.getDefault().register(this)
        toolbar = view.findViewById(R.id.toolbar)
        val activity = activity as AppCompatActivity?
        if (activity != null) {
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setTitle(getString(R.string.Review_acknowledge))
                setHasOptionsMenu(true)
            }
        }


        actionButton = view.findViewById(R.id.btn_submit)
        recyclerView = view.findViewById(R.id.recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        adapter = AttachmentAdapter()
        recyclerView.adapter = adapter
        // Attached after the adapter exists, because every view callback calls
        // adapter.notifyDataSetChanged.
        presenter?.attachView(this)

        actionButton.setOnClickListener {
            showTermsDialog()
        }

        helper = FileRequestLoader()
        helper?.load(binderTransaction)
    }

    private fun updateSubmitButton() {
        // associateBy keys give the distinct ids of the listed items. With ids {a, b},
        // acknowledged [a] disables submit and [a, b, c] enables it. An empty list yields an empty
        // key set, so containsAll returns true and submit is enabled.
        val map = attachments.associateBy { it.getId() }
        actionButton.isEnabled = acknowledgedIds.containsAll(map.keys)
    }

    /**
     * Cancel only dismisses the dialog. Confirm posts a payload of type 210 and then closes the
     * activity.
     */
    private fun showTermsDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Terms_agreement)
            .setMessage(R.string.Terms_agreement_content)
            .setCancelable(false)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Confirm) { dialog, _ ->
                EventBus.getDefault().post(ItemPayload(210))
                requireActivity().finish()
            }.show()
    }

    /**
     * This dialog and the two below cannot be cancelled. Dismiss posts type 222 before finishing,
     * and this fragment's own handler also reacts to 222 by finishing while it is still
     * registered.
     */
    private fun showTypeDeletedDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.Current_type_was_deleted, getString(R.string.Acknowledgement)))
            .setMessage(R.string.Current_type_was_deleted_msg)
            .setCancelable(false)
            .setPositiveButton(R.string.Dismiss) { dialog, _ ->
                EventBus.getDefault().post(ItemPayload(222))
                requireActivity().finish()
            }.show()
    }

    private fun showFlowCanceledDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.Flow_conversation_canceled)
            .setMessage(R.string.Flow_conversation_canceled_msg)
            .setCancelable(false)
            .setPositiveButton(R.string.Dismiss) { dialog, _ ->
                EventBus.getDefault().post(ItemPayload(222))
                requireActivity().finish()
            }.show()
    }

    private fun showStepRemovedDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.Current_step_was_removed))
            .setMessage(R.string.step_remove_message)
            .setCancelable(false)
            .setPositiveButton(R.string.Dismiss) { dialog, _ ->
                EventBus.getDefault().post(ItemPayload(222))
                requireActivity().finish()
            }.show()
    }

    private fun openAttachment(
        context: Context,
        binder: Binder2?,
        file: EntityBase?,
        reviewable: Boolean,
        item: TodoEntity?
    ) {
        // Returns with no navigation when the binder is null, or when the file is neither a
        // PageEntity nor a BinderFile.
        if (binder == null) {
            return
        }
        if (file is PageEntity || file is BinderFile) {
            val attachmentVO = MandatoryReadAttachmentVO()
            attachmentVO.title = (getString(R.string.Acknowledge))
            // The item id is passed as the location, so the viewer is tied to this item.
            attachmentVO.location = (item?.getId())
            attachmentVO.instruction = ("")
            attachmentVO.approvalRequired = (false)
            attachmentVO.readAllRequired = (false)
            BinderNavigator.navigateToMandatoryReadAttachment(
                context,
                binder,
                binderTransaction,
                file,
                attachmentVO,
                true,
                true,
                reviewable,
                arguments?.getBoolean("extra_is_from_transaction_overview") == true,
                true
            )
        }
    }

    /**
     * Appends without checking for duplicates, then recomputes the submit state.
     */
    override fun showAcknowledged(files: MutableList<TodoEntity>?) {
        files?.let { attachments.addAll(it) }
        adapter.notifyDataSetChanged()
        updateSubmitButton()

    }

    /**
     * Ignores the list it receives and only refreshes the rows and the submit state.
     */
    override fun showUnacknowledged(files: MutableList<TodoEntity>?) {
        adapter.notifyDataSetChanged()
        updateSubmitButton()
    }

    override fun showFlowAttachments(attachments: List<TodoEntity>) {
        this.attachments.clear()
        this.attachments.addAll(attachments)
        adapter.notifyDataSetChanged()
        updateSubmitButton()
    }

    override fun showReviewed(items: MutableList<TodoEntity>?) {
        // removeAll matches entries by equals, so only entries equal to the given items leave the
        // list.
        items?.let { attachments.removeAll(it) }
        adapter.notifyDataSetChanged()
        updateSubmitButton()
    }
}
