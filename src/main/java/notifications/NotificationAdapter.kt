/*
 * Shows notification entries in a RecyclerView, with an optional guide row pinned at the top and
 * real notifications ordered newest first. Callers load data through setNotifications, which also
 * records the accessed time used to mark unread rows. They then adjust the list with the add,
 * remove and sort methods, each of which redraws the whole list. While binding, each entry's loc
 * key picks an icon, action text and title, and builds a task, signature, transaction, relation or
 * team reference that a click forwards to the NotificationListener. Deleting the guide stores a
 * preference so the guide is not inserted again.
 */
package notifications

import android.content.Context
import android.os.Build
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.board.SessionManager
import app.binder.model.NotificationEntity
import app.binder.model.UserRelation
import app.callback.ProfileInteractorImpl
import util.StringUtils
import app.util.BinderUtil2
import app.util.DateUtil
import app.util.SharedPrefsUtils
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverHelper
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

/**
 * One list holds both row kinds. The view type is decided per position from the entry's loc key,
 * so the guide placeholder and the real notifications share index space.
 */
class NotificationAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the preference key that setNotifications reads and dismissGuide writes; both must use
     * the same key for the dismissal to persist.
     */
    object GuideSettings {
        private var guideKey = "show_guide_message_for_notification"
        val getGuideKey: String
            get() {
                return guideKey
            }
    }

    /**
     * Row for the guide message; only its delete button is bound.
     */
    class GuideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deleteButton: ImageView = itemView.findViewById(R.id.action_item_delete)
    }

    /**
     * Row for a real notification. The work flow indicator is declared nullable, so every access
     * to it goes through a safe call.
     */
    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val unreadIndicator: ImageView = itemView.findViewById(R.id.unread_indicator)
        val actionImage: MXCoverView = itemView.findViewById(R.id.action_item_image)
        val actionFlowImage: MXCoverView = itemView.findViewById(R.id.action_item_flow_image)
        val workFlowIndicator: WorkFlowIndicator? =itemView.findViewById(R.id.iv_work_flow_icon)
        val actionText: TextView = itemView.findViewById(R.id.tv_action_item_action)
        val titleText: TextView = itemView.findViewById(R.id.tv_action_item_title)
        val timeText: TextView = itemView.findViewById(R.id.tv_action_item_time)
        val divider: View = itemView.findViewById(R.id.divider_view)
    }

    /**
     * Callbacks through which rows hand clicks and dismissals to the host. The adapter builds the
     * model reference (task, relation, signature file, transaction or team id) and passes the
     * source entity alongside it.
     */
    interface NotificationListener {
        fun openTodo(todo: TaskEntity, entity: NotificationEntity)
        fun openRelation(relation: UserRelation, entity: NotificationEntity)
        fun openSignature(files: SignatureFile, entity: NotificationEntity)
        fun openTransaction(trx: BinderTransaction, entity: NotificationEntity)
        fun openTeam(teamId: String, entity: NotificationEntity)
        fun openTransferredItem(entity: NotificationEntity)
        fun dismissNotification(entity: NotificationEntity)
    }

    /**
     * Backing list for all rows, guide entry included. The setter is private, so the list object
     * stays the same and only its contents change.
     */
    var notifications: MutableList<NotificationEntity> = ArrayList()
        private set
    /**
     * Taken from the notification accessed time in setNotifications; rows created at or after it
     * show the unread dot. It stays 0 until setNotifications runs, so before then every row with a
     * non-negative created time counts as unread.
     */
    private var boundaryTime: Long = 0
    /**
     * Must be assigned before any row is clicked or dismissed; reading it while unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: NotificationListener

    /**
     * Wraps compareNotifications so that every sort path uses the same ordering.
     */
    private var comparator: Comparator<NotificationEntity> =
        Comparator { e1, e2 -> compareNotifications(e1, e2) }

    /**
     * Appends without checking for duplicates, then re-sorts the whole list so new entries land in
     * time order and the guide stays first.
     */
    fun addNotifications(notifications: List<NotificationEntity>) {
        this.notifications.addAll(notifications)
        Collections.sort(this.notifications, comparator)
        notifyDataSetChanged()
    }

    /**
     * Removal relies on NotificationEntity equality. No re-sort is needed, because removing
     * entries keeps the remaining order.
     */
    fun removeNotifications(notifications: List<NotificationEntity>) {
        this.notifications.removeAll(notifications)
        notifyDataSetChanged()
    }

    /**
     * Replaces the whole list. The accessed time is read before clearing, so the unread boundary
     * matches this load.
     */
    fun setNotifications(notifications: List<NotificationEntity>) {
        val binder = ProfileInteractorImpl.getInstance().binderInfo
        val ts = binder.notificationAccessedTime
        this.boundaryTime = ts
        this.notifications.clear()
        // The preference defaults to true, so the guide appears until the user deletes it once. An
        // entity with an empty loc key is what marks the guide row.
        if (SharedPrefsUtils.get(context, GuideSettings.getGuideKey, true)) {
            this.notifications.add(0, NotificationEntity("", ""))
        }
        this.notifications.addAll(notifications)
        // Sorting keeps the guide entry at index 0, which dismissGuide relies on when it removes
        // that index.
        Collections.sort(this.notifications, comparator)
        notifyDataSetChanged()
    }

    /**
     * Re-applies the ordering to the current contents without adding or removing anything, then
     * redraws.
     */
    fun sortNotifications() {
        Collections.sort(this.notifications, comparator)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    // An entry without a loc key is the guide message (view type 1).
    override fun getItemViewType(position: Int): Int {
        // onCreateViewHolder treats any value other than 1 as an action row, so 2 only needs to
        // differ from 1.
        if (StringUtils.isEmpty(notifications[position].getLocKey()))
            return 1
        return 2
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches row views itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val view = LayoutInflater.from(this.context).inflate(
                R.layout.notifications_guide_layout, parent, false
            )
            return GuideViewHolder(view)
        } else {
            val view = LayoutInflater.from(this.context).inflate(
                R.layout.notification_item_layout, parent, false
            )
            return ActionViewHolder(view)
        }
    }

    /**
     * Each call must set every view state, because holders are recycled between rows with
     * different loc keys. Every branch below overwrites the text, icon and click listener, and the
     * final else clears them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ActionViewHolder) {
            val entity = notifications[position]

            // Set first for every row; the BTOM branch later hides it regardless.
            if (entity.isWorkflowBoard) {
                holder.workFlowIndicator?.visibility = View.VISIBLE
            } else {
                holder.workFlowIndicator?.visibility = View.GONE
            }

            // Reset on each bind because the BTOM workflow case swaps these two visibilities, and
            // a recycled holder would otherwise keep that swap.
            holder.actionImage.visibility = View.VISIBLE
            holder.actionFlowImage.visibility = View.GONE
            // The loc key chooses the row content. The branches up to TRAM build a model reference
            // from the board id plus a sequence formatted by formatUuid. Most branches take the
            // title from loc arg index 1, so those entries need at least two args.
            if (entity.getLocKey().equals("TASM")) {
                val setIcons = intArrayOf(R.drawable.ic_action_type_to_do)
                CoverHelper.showResourceIcons(holder.actionImage, setIcons)
                holder.actionText.setText(R.string.Todo_assigned_to_you)
                holder.titleText.text = entity.getLocArgs()[1]

                val todo = TaskEntity()
                todo.objectId = entity.getBoardId()
                todo.id = entity.formatUuid(entity.boardTodoSequence)

                holder.itemView.setOnClickListener { v: View? -> openAssignedTodo(this, todo, entity, v) }
            } else if (entity.getLocKey().equals("TRPM")) {
                val setIcons = intArrayOf(R.drawable.ic_action_type_to_do)
                CoverHelper.showResourceIcons(holder.actionImage, setIcons)
                holder.actionText.setText(R.string.Todo_reopened)
                holder.titleText.text = entity.getLocArgs()[1]

                val todo = TaskEntity()
                todo.objectId = entity.getBoardId()
                todo.id = entity.formatUuid(entity.boardTodoSequence)

                holder.itemView.setOnClickListener { v: View? -> openReopenedTodo(this, todo, entity, v) }
            } else if (entity.getLocKey().equals("TDAM")) {
                val setIcons = intArrayOf(R.drawable.ic_action_type_to_do)
                CoverHelper.showResourceIcons(holder.actionImage, setIcons)
                holder.actionText.setText(R.string.Todo_due_now)
                holder.titleText.text = entity.getLocArgs()[1]

                val todo = TaskEntity()
                todo.objectId = entity.getBoardId()
                todo.id = entity.formatUuid(entity.boardTodoSequence)

                holder.itemView.setOnClickListener { v: View? -> openDueTodo(this, todo, entity, v) }
            } else if (entity.getLocKey().equals("SAM") || entity.getLocKey().equals("SHM")) {
                val setIcons = intArrayOf(R.drawable.ic_action_type_esign)
                CoverHelper.showResourceIcons(holder.actionImage, setIcons)
                holder.actionText.setText(R.string.Your_turn_to_sign)
                holder.titleText.text = entity.getLocArgs()[1]

                val file = SignatureFile()
                file.objectId = entity.getBoardId()
                file.id = entity.formatUuid(entity.signatureSequence)

                holder.itemView.setOnClickListener { v: View? -> openSignatureTurn(this, file, entity, v) }
            } else if (entity.getLocKey().equals("SDAM")) {
                val setIcons = intArrayOf(R.drawable.ic_action_type_esign)
                CoverHelper.showResourceIcons(holder.actionImage, setIcons)
                holder.actionText.setText(R.string.E_sign_due_now)
                holder.titleText.text = entity.getLocArgs()[1]

                val file = SignatureFile()
                file.objectId = entity.getBoardId()
                file.id = entity.formatUuid(entity.signatureSequence)

                holder.itemView.setOnClickListener { v: View? -> openSignatureDue(this, file, entity, v) }
            } else if (entity.getLocKey().equals("TREM")) {
                // Transaction references use boardTransactionSequence for their id.
                val trx = BinderTransaction()
                trx.objectId = entity.getBoardId()
                trx.id = entity.formatUuid(entity.boardTransactionSequence)

                val type = entity.getBoardTransactionType()
                // Starts with the generic transaction icon and due text. The three known
                // transaction types replace both, and a null or any other type keeps the generic
                // ones.
                var setIcons: IntArray? = intArrayOf(R.drawable.ic_action_type_transaction)
                holder.actionText.setText(R.string.Transaction_due_now)
                if (type != null) {
                    when (type) {
                        "TRANSACTION_TYPE_APPROVAL" -> {
                            setIcons = intArrayOf(R.drawable.ic_notifications_approval)
                            holder.actionText.setText(R.string.Approval_due_now)
                        }
                        "TRANSACTION_TYPE_FILE_REQUEST" -> {
                            setIcons = intArrayOf(R.drawable.ic_notifications_file_request)
                            holder.actionText.setText(R.string.File_request_due_now)
                        }
                        "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                            setIcons = intArrayOf(R.drawable.ic_notifications_acknowledgement)
                            holder.actionText.setText(R.string.Acknowledgement_due_now)
                        }
                    }
                }
                if (setIcons != null) {
                    CoverHelper.showResourceIcons(holder.actionImage, setIcons)
                }
                holder.titleText.text = entity.getLocArgs()[1]

                holder.itemView.setOnClickListener { v: View? -> openTransactionDue(this, trx, entity, v) }
            } else if (entity.getLocKey().equals("TRROM")) {
                val trx = BinderTransaction()
                trx.objectId = entity.getBoardId()
                trx.id = entity.formatUuid(entity.boardTransactionSequence)

                // Shows the file request icon and reopened text whatever the transaction type,
                // unlike TREM and TRAM.
                val setIcons = intArrayOf(R.drawable.ic_notifications_file_request)
                holder.actionText.setText(R.string.File_request_reopened)
                CoverHelper.showResourceIcons(holder.actionImage, setIcons)
                holder.titleText.text = entity.getLocArgs()[1]

                holder.itemView.setOnClickListener { v: View? -> openTransactionReopened(this, trx, entity, v) }
            } else if (entity.getLocKey().equals("TRAM")) {
                val trx = BinderTransaction()
                trx.objectId = entity.getBoardId()
                trx.id = entity.formatUuid(entity.boardTransactionSequence)

                val type = entity.getBoardTransactionType()
                // Unlike TREM there is no preset here: every path through the when or the null
                // check assigns both icon and text. For example, TRANSACTION_TYPE_FILE_REQUEST
                // with isAssignedToMe false shows the needs-your-review text.
                var setIcons: IntArray? = null
                if (type != null) {
                    when (type) {
                        "TRANSACTION_TYPE_APPROVAL" -> {
                            setIcons = intArrayOf(R.drawable.ic_notifications_approval)
                            holder.actionText.setText(R.string.Approval_assigned_to_you)
                        }
                        "TRANSACTION_TYPE_FILE_REQUEST" -> {
                            setIcons = intArrayOf(R.drawable.ic_notifications_file_request)
                            if (entity.isAssignedToMe())
                                holder.actionText.setText(R.string.File_request_assigned_to_you)
                            else
                                holder.actionText.setText(R.string.File_request_needs_your_review)
                        }
                        "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                            setIcons = intArrayOf(R.drawable.ic_notifications_acknowledgement)
                            holder.actionText.setText(R.string.Acknowledgement_assigned_to_you)
                        }
                        else -> {
                            setIcons = intArrayOf(R.drawable.ic_action_type_transaction)
                            holder.actionText.setText(R.string.Transaction_assigned_to_you)
                        }
                    }
                } else {
                    setIcons = intArrayOf(R.drawable.ic_action_type_transaction)
                    holder.actionText.setText(R.string.Transaction_assigned_to_you)
                }
                CoverHelper.showResourceIcons(holder.actionImage, setIcons)
                holder.titleText.text = entity.getLocArgs()[1]

                holder.itemView.setOnClickListener { v: View? -> openTransactionAssigned(this, trx, entity, v) }
            } else if (entity.getLocKey().equals("UCASM")) {
                val binder = ProfileInteractorImpl.getInstance().binderInfo
                // The relation pairs the profile binder's object id with the formatted relation
                // sequence, and the same object drives both the cover image and the click.
                val relation = UserRelation(binder.objectId, entity.formatUuid(entity.userRelationSequence))

                CoverHelper.showUserCover(holder.actionImage, relation, false)
                holder.actionText.setText(R.string.error_client_assigned)
                holder.titleText.text = entity.getLocArgs()[1]

                holder.itemView.setOnClickListener { v: View? -> openUserRelation(this, relation, entity, v) }
            } else if (entity.getLocKey().equals("UCAIM")) {
                val binder = ProfileInteractorImpl.getInstance().binderInfo
                val relation = UserRelation(binder.objectId, entity.formatUuid(entity.userRelationSequence))

                CoverHelper.showUserCover(holder.actionImage, relation, false)
                holder.actionText.setText(R.string.Client_accepted_invitation)
                // Uses loc arg index 0 here, while the other branches use index 1.
                holder.titleText.text = entity.getLocArgs()[0]

                holder.itemView.setOnClickListener { v: View? -> openAcceptedRelation(this, relation, entity, v) }
            } else if (entity.getLocKey().equals("GIM")) { // Added to team
                // Team rows draw the cover from groupId and pass the same id to openTeam on click.
                CoverHelper.showTeamCover(holder.actionImage, entity.groupId)
                holder.actionText.setText(R.string.You_were_added_to_a_team)
                holder.titleText.text = entity.getLocArgs()[1]

                holder.itemView.setOnClickListener { v: View? -> openTeamAdded(this, entity, v) }
            } else if (entity.getLocKey().equals("GAMM")) { // Added as Mgr
                CoverHelper.showTeamCover(holder.actionImage, entity.groupId)
                holder.actionText.setText(R.string.You_are_now_a_manager)
                holder.titleText.text = entity.getLocArgs()[1]

                holder.itemView.setOnClickListener { v: View? -> openManagerTeam(this, entity, v) }
            } else if (entity.getLocKey().equals("BTOM")) { // Binder transferred

                val isWorkFlowBoard = entity.isWorkflowBoard

                // Looks the board up in the sync manager. It is null when not found, and the code
                // below then falls back to a default cover and the loc arg title.
                val binder: UserBinder?= SessionManager.getInstance().getSyncManager().findUserBinder(entity.getBoardId())

                // Workflow boards show the flow image and set the normal image to INVISIBLE rather
                // than GONE, so it still keeps its layout space.
                if (isWorkFlowBoard) { // if it is work flow board
                    holder.actionText.setText(R.string.Flow_Conversation_transferred_to_you)
                    holder.actionImage.visibility = View.INVISIBLE
                    holder.actionFlowImage.visibility = View.VISIBLE
                    CoverHelper.showBinderOrDefault(holder.actionFlowImage, binder)
                } else {
                    holder.actionText.setText(R.string.Group_Conversation_transferred_to_you)
                    if (binder != null) {
                        CoverHelper.showBinderAvatar(holder.actionImage, binder)
                    } else {
                        CoverHelper.showUserCover(holder.actionImage, ProfileInteractorImpl.getInstance().binderInfo, false)
                    }
                }
                // Hidden even for workflow boards, overriding the visibility set at the top of the
                // bind.
                holder.workFlowIndicator?.visibility = View.GONE
                if (binder != null) {
                    holder.titleText.text = BinderUtil2.getBinderDisplayName(binder)
                } else {
                    holder.titleText.text = entity.getLocArgs()[1]
                }
                holder.itemView.setOnClickListener { v: View? ->
                    openTransferredBinder(
                        this, entity, v
                    )
                }
            } else {
                // Unknown loc keys get a blank row. Clearing the listener stops a recycled holder
                // from still opening the previous row's item.
                holder.actionImage.visibility = View.INVISIBLE
                holder.actionText.text = ""
                holder.titleText.text = ""
                holder.itemView.setOnClickListener(null)
            }
            holder.timeText.text = DateUtil.formatRelativeTimeAgo(entity.createdTime)
            // Example: with boundaryTime 1000, an entry created at 1000 shows the dot and one
            // created at 999 does not.
            if (entity.createdTime >= this.boundaryTime) {
                holder.unreadIndicator.visibility = View.VISIBLE
            } else {
                holder.unreadIndicator.visibility = View.INVISIBLE
            }

            // Hides the divider under the last row only. Adding or removing rows changes which row
            // is last, and the full notifyDataSetChanged calls rebind every row to reflect that.
            if (position == itemCount -1)
                holder.divider.visibility = View.GONE
            else
                holder.divider.visibility = View.VISIBLE

            // Registers a context menu on each action row, offering Dismiss for this entry; guide
            // rows get no menu.
            holder.itemView.setOnCreateContextMenuListener { menu, v, _ ->
                addDismissMenu(this, entity, menu, v)
            }
        } else if (holder is GuideViewHolder) {
            // Dark mode tinting is applied only from API 29. Otherwise the filter is cleared, so a
            // recycled holder does not keep an earlier tint.
            if (Build.VERSION.SDK_INT >= 29 && UiUtils.isDarkMode(this.context)) {
                holder.deleteButton.setColorFilter(0xffffffff.toInt())
            } else {
                holder.deleteButton.setColorFilter(null)
            }

            holder.deleteButton.setOnClickListener { v: View? -> dismissGuide(this, v) }
        }
    }

    companion object {
        private fun openAssignedTodo(
            adapter: NotificationAdapter,
            todo: TaskEntity,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openTodo(todo, entity)
        }

        private fun openReopenedTodo(
            adapter: NotificationAdapter,
            todo: TaskEntity,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openTodo(todo, entity)
        }

        private fun openUserRelation(
            adapter: NotificationAdapter,
            relation: UserRelation,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openRelation(relation, entity)
        }

        private fun openAcceptedRelation(
            adapter: NotificationAdapter,
            relation: UserRelation,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openRelation(relation, entity)
        }

        private fun openTeamAdded(
            adapter: NotificationAdapter,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openTeam(entity.groupId, entity)
        }

        private fun openManagerTeam(
            adapter: NotificationAdapter,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openTeam(entity.groupId, entity)
        }

        private fun openTransferredBinder(
            adapter: NotificationAdapter,
            entity: NotificationEntity,
            v: View?
        ) {
            // No model reference is built for transfers; the listener receives only the entity.
            adapter.listener.openTransferredItem(entity)
        }

        /**
         * Adds a single Dismiss item whose click hands the entity to the listener. The adapter
         * itself does not remove the entry here.
         */
        private fun addDismissMenu(
            adapter: NotificationAdapter,
            entity: NotificationEntity,
            menu: ContextMenu,
            v: View?
        ) {
            menu.add(R.string.Dismiss)
                .setOnMenuItemClickListener { mi: MenuItem ->
                    onDismissMenuItem(adapter, entity, mi)
                }
        }

        private fun onDismissMenuItem(
            adapter: NotificationAdapter,
            entity: NotificationEntity,
            mi: MenuItem
        ): Boolean {
            adapter.listener.dismissNotification(entity)
            // Returning true marks the menu click as consumed.
            return true
        }

        private fun dismissGuide(adapter: NotificationAdapter, v: View?) {
            // Stores false under the guide key so later setNotifications calls skip the guide,
            // then removes index 0, relying on the comparator having sorted the guide entry there.
            SharedPrefsUtils.put(adapter.context, GuideSettings.getGuideKey, false)
            adapter.notifications.removeAt(0)
            adapter.notifyDataSetChanged()
        }

        private fun openDueTodo(
            adapter: NotificationAdapter,
            todo: TaskEntity,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openTodo(todo, entity)
        }

        private fun openSignatureTurn(
            adapter: NotificationAdapter,
            file: SignatureFile,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openSignature(file, entity)
        }

        private fun openSignatureDue(
            adapter: NotificationAdapter,
            file: SignatureFile,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openSignature(file, entity)
        }

        private fun openTransactionDue(
            adapter: NotificationAdapter,
            trx: BinderTransaction,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openTransaction(trx, entity)
        }

        private fun openTransactionReopened(
            adapter: NotificationAdapter,
            trx: BinderTransaction,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openTransaction(trx, entity)
        }

        private fun openTransactionAssigned(
            adapter: NotificationAdapter,
            trx: BinderTransaction,
            entity: NotificationEntity,
            v: View?
        ) {
            adapter.listener.openTransaction(trx, entity)
        }

        // Guide entry (empty loc key) first, then newest first.
        private fun compareNotifications(e1: NotificationEntity, e2: NotificationEntity): Int {

            // An empty loc key on either side decides the result before times are compared, so the
            // guide entry outranks any notification whatever its created time.
            if (StringUtils.isEmpty(e1.getLocKey())) {
                return -1
            } else if (StringUtils.isEmpty(e2.getLocKey())) {
                return 1
            } else if (e1.createdTime > e2.createdTime) {
                return -1
            } else if (e1.createdTime < e2.createdTime) {
                return 1
            }
            return 0
        }
    }
}
