/*
 * Renders a mixed list of action rows in a RecyclerView: section headers, empty placeholders, a
 * bottom "more" row, a dismissible guide banner, a load-more footer, and content rows for to-dos,
 * transactions and e-sign files. Callers fill the public entities list and then notify the
 * adapter. getItemViewType maps each entry's type string to a layout constant, onCreateViewHolder
 * inflates that layout, and onBindViewHolder fills whichever views the layout contains. Content
 * rows gather name, type label, dates, creator and assignees from the wrapped entity, then derive
 * the due badge, the completed time and the divider. Clicks are forwarded to the listener given
 * through setListener.
 */
package app.actions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binder.model.BoardUser
import app.util.DateTimeUtils
import app.util.SharedPrefsUtils
import app.util.UserNameUtil
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverHelper
import com.belrazo.mepsdk.widget.MXCoverView
import core.AppContext

/**
 * The adapter to show the action items.
 */
class ActionsAdapter(private var context: Context?) : RecyclerView.Adapter<ActionsAdapter.ActionViewHolder>() {

    /**
     * Backing list read by every adapter callback, where positions index it directly, so any
     * change to it must be followed by a notify call. Entries whose type is not one of the special
     * strings are drawn as content rows.
     */
    val entities: MutableList<ActionEntity> = ArrayList()

    /**
     * Receives row, completed-view and bottom-row clicks; while null, those click handlers do
     * nothing.
     */
    private var listener: ActionListener2? = null

    /**
     * Unknown or null type strings fall through to TYPE_CONTENT, so only these five strings select
     * a special layout.
     */
    override fun getItemViewType(position: Int): Int {
        val entity = entities[position]
        return when (entity.type) {
            "header" -> TYPE_HEADER
            "empty" -> TYPE_EMPTY
            "bottom" -> TYPE_ACTION_BOTTOM
            "guide" -> TYPE_OVERVIEW_GUIDE
            "load_more" -> VIEW_TYPE_FOOTER
            else -> TYPE_CONTENT
        }
    }

    /**
     * Special rows return right after setting their few fields, and every other row runs the full
     * content binding below. Because holders are recycled, each visibility is set on both branches
     * so a reused view does not keep the state of an earlier row.
     */
    override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
        val action = entities[position]
        // Built for every row, special ones included; its standard type decides the workflow
        // indicator here and whether a deactivated creator is replaced by the owner further down.
        val binder = Binder2(action.entity?.objectId)
        if (binder.isStandardType) {
            holder.workFlowIndicator?.visibility = View.VISIBLE
        } else {
            holder.workFlowIndicator?.visibility = View.GONE
        }
        when (action.type) {
            "header" -> {
                holder.titleView?.text = action.title
                // Renders the count after the title, e.g. " (3)" for a count of 3.
                holder.countView?.text = String.format(" (%1\$d)", action.count)
                return
            }
            "empty" -> {
                holder.titleView?.text = action.title
                return
            }
            "bottom" -> {
                holder.completedView?.setOnClickListener { v ->
                    listener?.onMoreClicked()
                }
                return
            }
            "guide" -> {
                // The dismissal is stored in shared preferences under this key and the first entry
                // is removed, so the guide row is expected at position 0.
                holder.closeIcon?.setOnClickListener { v ->
                    SharedPrefsUtils.put(
                        holder.closeIcon?.context,
                        "show_action_overview_guide_message",
                        false
                    )
                    entities.removeAt(0)
                    notifyDataSetChanged()
                }
                return
            }
        }
        // A whole-row click opens the action; the completed view is wired to the same callback at
        // the end of this method.
        holder.itemView.setOnClickListener { v ->
            listener?.onActionSelected(action)
        }

        // These defaults remain for an entity of none of the three handled classes: empty texts,
        // zero times, no creator and no assignees, which hides the cover and both due badges.
        var name = ""
        var type = ""
        var createdTime: Long = 0
        var updatedTime: Long = 0
        // Due time for unfinished items only; it stays 0 for finished ones, so a finished item
        // never shows a due badge.
        var timer: Long = 0
        var creator: BoardUser? = null
        val assignees: MutableList<UserBase> = ArrayList()
        val entity = action.entity
        if (entity is TaskEntity) {
            name = entity.getName()
            type = context!!.getString(R.string.To_Do_)
            createdTime = entity.createdTime
            creator = entity.creator
            // A completed to-do records its update time as the completed time instead of a due
            // date, so only one of updatedTime and timer is set.
            if (entity.isCompleted) {
                updatedTime = entity.updatedTime
            } else {
                timer = entity.dueDate
            }
            if (entity.assignee != null) {
                assignees.add(entity.assignee)
            }
            holder.typeIcon?.setImageResource(R.drawable.ic_action_type_to_do)
        } else if (entity is BinderTransaction) {
            name = entity.title
            // The numeric transaction type picks the label and icon; 40 shares the generic
            // transaction icon, and any other value gets the generic label as well.
            when (entity.type) {
                10 -> {
                    type = context!!.getString(R.string.Approval)
                    holder.typeIcon?.setImageResource(R.drawable.ic_action_type_approval)
                }
                20 -> {
                    type = context!!.getString(R.string.Acknowledgement)
                    holder.typeIcon?.setImageResource(R.drawable.ic_action_type_ackownledgement)
                }
                30 -> {
                    type = context!!.getString(R.string.File_Request)
                    holder.typeIcon?.setImageResource(R.drawable.ic_action_type_file_request)
                }
                40 -> {
                    type = context!!.getString(R.string.Meeting_Request)
                    holder.typeIcon?.setImageResource(R.drawable.ic_action_type_transaction)
                }
                else -> {
                    type = context!!.getString(R.string.Transaction)
                    holder.typeIcon?.setImageResource(R.drawable.ic_action_type_transaction)
                }
            }
            createdTime = entity.createdTime
            creator = entity.creator
            if (entity.isFinished) {
                updatedTime = entity.getUpdatedTime()
            } else {
                timer = entity.expirationDate
            }
            // Every step with an assignee adds that user, so the cover can receive several users.
            for (step in entity.steps) {
                if (step.assignee != null) {
                    assignees.add(step.assignee)
                }
            }
        } else if (entity is SignatureFile) {
            name = entity.getName()
            type = context!!.getString(R.string.E_Sign)
            createdTime = entity.createdTime
            creator = entity.creator
            // In-progress and completed files both show their update time; any other state uses
            // the due date instead.
            if (entity.isInProgress || entity.isCompleted) {
                updatedTime = entity.updatedTime
            } else {
                timer = entity.getDueDate()
            }
            // Only signees that have an actor are added, in the order of orderedSigneesToSign.
            for (signee in entity.orderedSigneesToSign) {
                if (signee.actor != null) {
                    assignees.add(signee.actor)
                }
            }
            holder.typeIcon?.setImageResource(R.drawable.ic_action_type_esign)
        }

        // A deactivated creator is shown as the binder owner, but only for standard-type binders.
        if (creator != null && creator.isDeactivated && binder.isStandardType) {
            creator = binder.owner
        }
        if (assignees.isEmpty()) {
            holder.coverView?.visibility = View.GONE
        } else {
            holder.coverView?.visibility = View.VISIBLE
            CoverHelper.showTwoUsers(holder.coverView!!, assignees)
        }
        holder.titleView?.text = name
        holder.typeText?.text = type
        // The subtitle is the formatted creation time, a bullet, then the creator's group display
        // name.
        holder.subtitleView?.text = String.format(
            "%1\$s • %2\$s",
            DateTimeUtils.formatDefault(createdTime),
            UserNameUtil.getGroupDisplayName(creator)
        )

        // Three cases follow: a future due time shows the due-time text, a past nonzero time shows
        // the due badge, and zero hides both. Only tomorrow gets its own wording, so a time later
        // today is shown as a date through formatRelativeDay.
        if (timer > System.currentTimeMillis()) {
            holder.dueView?.visibility = View.GONE
            holder.dueTimeView?.visibility = View.VISIBLE
            if (DateTimeUtils.isTomorrow(timer)) {
                holder.dueTimeView?.text = context?.resources?.getString(R.string.Due_Tomorrow)
            } else {
                holder.dueTimeView?.text = context?.resources?.getString(
                    R.string.Due_on_x,
                    DateTimeUtils.formatRelativeDay(timer, false, true, false, true)
                )
            }
        } else if (timer != 0L && timer <= System.currentTimeMillis()) {
            // A past time still on today's date reads Due Today, e.g. a task due at 9:00 viewed at
            // 15:00; earlier days read Overdue.
            if (DateTimeUtils.isToday(timer)) {
                holder.dueView?.text = context?.resources?.getString(R.string.Due_Today)
            } else {
                holder.dueView?.text = context?.resources?.getString(R.string.Overdue)
            }
            holder.dueView?.visibility = View.VISIBLE
            holder.dueTimeView?.visibility = View.GONE
        } else {
            holder.dueView?.visibility = View.GONE
            holder.dueTimeView?.visibility = View.GONE
        }

        // The completed-time view shows when a completion time exists or the entity asks for it;
        // with showCompletedTime true but no time, it appears without the icon and its text is not
        // set here.
        if (action.showCompletedTime == true || updatedTime > 0) {
            if (updatedTime > 0) {
                holder.yourTurnView?.text = DateTimeUtils.formatDateTime(updatedTime)
                holder.yourTurnView?.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_actions_completed_time,
                    0,
                    0,
                    0
                )
            } else {
                holder.yourTurnView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            holder.yourTurnView?.visibility = View.VISIBLE
        } else {
            holder.yourTurnView?.visibility = View.GONE
        }

        /**
         * Show divider line only at the end of each section.
         */
        if (position < itemCount - 1 && getItemViewType(position + 1) != TYPE_CONTENT) {
            // E.g. the last content row before a header or bottom row shows the divider, while the
            // final list item never does since it has no next row.
            holder.dividerView?.visibility = View.VISIBLE
        } else {
            holder.dividerView?.visibility = View.GONE
        }

        /**
         * Hide the type text when the space view is too narrow to fit it.
         */
        holder.spaceView?.post { updateTypeVisibility(holder, action, type) }

        /**
         * The completed view opens the action as well.
         */
        holder.completedView?.setOnClickListener { v ->
            listener?.onActionSelected(action)
        }
    }

    /**
     * Runs via post after layout so spaceView has a measured width. The typeText tag remembers the
     * action last evaluated for this view, so the check runs once per action per holder. Text is
     * hidden when the space is at most the dimen_20 size, and re-shown only if it was hidden and
     * the space minus the text width and two dimen_8 paddings still exceeds that size. E.g. space
     * 300, limit 20, text 100 plus 16 padding: 300 - 116 = 184 > 20, so it becomes visible.
     */
    private fun updateTypeVisibility(
        holder: ActionViewHolder,
        action: ActionEntity,
        type: String
    ) {
        val typeViewWidth = holder.spaceView?.measuredWidth
        val maxTypeWidth =
            context?.resources?.getDimension(R.dimen.dimen_20)?.toInt()
        // if the holder / item is reusable, need to update the visibility.
        if (action != holder.typeText?.tag) {
            holder.typeText?.tag = action
            if (typeViewWidth!! <= maxTypeWidth!!) {
                holder.typeText?.visibility = View.GONE
            } else {
                // Only hidden text is re-measured; text that is already visible stays visible
                // while the space is above the limit.
                if (holder.typeText?.visibility == View.GONE) {
                    val widthPx = holder.typeText?.paint?.measureText(type)?.toInt()!! +
                        AppContext.getDimensionPixelSize(R.dimen.dimen_8) * 2
                    if (typeViewWidth - widthPx > maxTypeWidth) {
                        holder.typeText?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * View types come only from getItemViewType, so the six constants cover every value it
     * returns.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
        val itemView: View? = when (viewType) {
            TYPE_HEADER -> LayoutInflater.from(parent.context)
                .inflate(R.layout.item_actions_header, parent, false)
            TYPE_CONTENT -> LayoutInflater.from(parent.context)
                .inflate(R.layout.item_actions_content, parent, false)
            TYPE_ACTION_BOTTOM -> LayoutInflater.from(parent.context)
                .inflate(R.layout.item_actions_bottom, parent, false)
            TYPE_EMPTY -> LayoutInflater.from(parent.context)
                .inflate(R.layout.item_actions_empty, parent, false)
            TYPE_OVERVIEW_GUIDE -> LayoutInflater.from(parent.context)
                .inflate(R.layout.mep_action_overview_guide_item, parent, false)
            VIEW_TYPE_FOOTER -> LayoutInflater.from(parent.context)
                .inflate(R.layout.mep_timeline_filter_load_more, parent, false)
            else -> null
        }
        return ActionViewHolder(itemView!!)
    }

    override fun getItemCount(): Int {
        return entities.size
    }

    /**
     * Looks up every possible child id once per holder; ids absent from the inflated layout leave
     * their field null, which is why binding uses safe calls.
     */
    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView? = itemView.findViewById(R.id.tv_title)
        val countView: TextView? = itemView.findViewById(R.id.tv_count)
        val subtitleView: TextView? = itemView.findViewById(R.id.tv_subtitle)
        val typeIcon: ImageView? = itemView.findViewById(R.id.iv_type)
        val typeText: TextView? = itemView.findViewById(R.id.tv_type)
        val yourTurnView: TextView? = itemView.findViewById(R.id.tv_your_turn)
        val dueTimeView: TextView? = itemView.findViewById(R.id.due_time)
        val dueView: TextView? = itemView.findViewById(R.id.tv_due)
        val dividerView: View? = itemView.findViewById(R.id.view_divide_line)
        val completedView: View? = itemView.findViewById(R.id.action_view_completed)
        val coverView: MXCoverView? = itemView.findViewById(R.id.action_items_cover)
        val closeIcon: ImageView? = itemView.findViewById(R.id.iv_close)
        /**
         * Used only for its measured width when deciding whether the type text fits.
         */
        val spaceView: TextView? = itemView.findViewById(R.id.space)
        val workFlowIndicator: WorkFlowIndicator? = itemView.findViewById(R.id.tv_work_flow_indicator)
    }

    /**
     * Callback for opening an action row and for the bottom row's more click.
     */
    interface ActionListener2 {
        fun onActionSelected(action: ActionEntity)

        fun onMoreClicked()
    }

    /**
     * Handlers read the field at click time, so a new listener also applies to rows already bound.
     */
    fun setListener(listener: ActionListener2?) {
        this.listener = listener
    }

    companion object {

        /**
         * These values only need to be distinct; RecyclerView uses them to keep holders of
         * different layouts apart.
         */
        private const val TYPE_HEADER = 1
        private const val TYPE_CONTENT = 2
        private const val TYPE_ACTION_BOTTOM = 3
        private const val TYPE_EMPTY = 4
        private const val TYPE_OVERVIEW_GUIDE = 5
        private const val VIEW_TYPE_FOOTER = 6
    }
}
