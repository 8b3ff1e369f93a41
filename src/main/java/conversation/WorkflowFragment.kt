/*
 * Shows the steps of a workflow as a vertical list, opens a step's screen on tap, and edits, adds
 * after or removes a step from a long-press menu. onCreate reads a UserBinderVO from the
 * arguments, turns it into a UserBinder and hands it to WorkflowContractPresenter. onViewCreated
 * builds the list and then attaches this fragment as the presenter's view; the presenter then
 * sends rows through showSteps and signals flow changes through onFlowChanged. The inner
 * WorkflowStepAdapter chooses a layout for each row, and StepViewHolder fills it from the shared
 * steps list and presenter.flow. A tap routes by step type to an e-sign, to-do or transaction
 * screen, each launched with a Bundle that prepareStepData finishes and a subclass can extend.
 */
package conversation

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.model.FeedItem
import app.binder.model.WorkflowStep
import app.callback.BinderApi2
import app.callback.BinderRepository
import app.callback.Callback
import app.callback.ViewTokenInteractor
import app.esign.ui.SignatureDetailFragment
import app.util.BinderActionUtil
import app.util.DateTimeUtils
import app.util.FeedMessageHelper
import app.util.WorkflowUtil
import app.board.helpers.CollectionUtils
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.WorkflowFolder as Workflow
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.flow.step.NewFlowStepActivity
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import com.belrazo.binder.ui.util.Folder2
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverHelper
import com.belrazo.mepsdk.widget.FlowTagTextView
import com.belrazo.mepsdk.widget.MXCoverView
import org.parceler.Parcels
import todo.TodoDetailsFragment
import action.ActionDetailsFragment

/**
 * Open so that a subclass can replace getStepFiles and prepareStepData. Layout choice, the click
 * paths and the long-press setup dereference presenter.flow with !!, so they rely on the presenter
 * having a flow once rows exist.
 */
open class WorkflowFragment : PresenterFragment<WorkflowContractPresenter>(), WorkflowContractView {

    /**
     * Created in onViewCreated. showSteps and onFlowChanged call it, so the presenter must not
     * reach them before the view exists.
     */
    private lateinit var adapter: WorkflowStepAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Index of the first in-progress step found by the last showSteps call that asked to scroll.
     * It keeps its old value, 0 at first, when no step has status 10.
     */
    private var inProgressPosition: Int = 0
    /**
     * Starts empty, so the adapter reports zero rows until showSteps replaces it. bind,
     * getItemViewType and the click handlers all index into it by adapter position.
     */
    private var steps: List<WorkflowStep> = ArrayList<WorkflowStep>()
    /**
     * Set from the arguments in onCreate. The remove path reads it for ownership, and the e-sign
     * paths read it for the board id and board type.
     */
    private lateinit var userBinder: UserBinder
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binder arrives wrapped by Parceler under the UserBinderVO key and is turned back
        // into an entity before the presenter receives it.
        if (requireArguments().containsKey("UserBinderVO")) {
            userBinder = Parcels.unwrap<UserBinderVO>(requireArguments().getParcelable("UserBinderVO")).toUserBinder()
        }
        Log.d(LOG_TAG, "onCreate: user binder=$userBinder")
        // The presenter is created here, before any view exists, so setData always runs ahead of
        // attachView in onViewCreated.
        presenter = WorkflowContractPresenter()
        presenter.setData(userBinder)
    }

    override fun onDestroy() {
        // Releases the presenter only when the fragment itself is destroyed. Detaching from the
        // view already happened in onDestroyView.
        presenter.cleanup()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Detaches before the views are torn down, so presenter callbacks stop reaching a recycler
        // that is going away while the fragment and presenter may still live on.
        presenter.detachView()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerview_workflow)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter inflates rows with this context. Because it is an inner class, it reads
        // steps and presenter.flow directly from the fragment.
        adapter = WorkflowStepAdapter(requireContext())
        recyclerView.adapter = adapter
        // Attached last. showSteps and onFlowChanged touch adapter and recyclerView, so both are
        // set before this fragment becomes the presenter's view.
        presenter.attachView(this)
    }

    /**
     * Chooses by step status: a not-started step goes to openESignTemplate with a pre-filled
     * bundle, and any other status goes to openESignInstance. position is the 1-based row number
     * passed by the click handler.
     */
    fun openESign(step: WorkflowStep, file: SignatureFile, position: Int) {
        Log.d(LOG_TAG, "openESign: ")
        // Status 0: the step has not started yet
        if (step.status == 0) {
            val bundle = Bundle()
            prepareStepData(step, bundle)
            bundle.putBoolean("workflow_step_object_mock", true)
            // In a parallel flow the position is always sent as 0. Otherwise it is the 1-based
            // row, so the third row sends 3.
            bundle.putInt("workflow_step_position", if (presenter.flow!!.isProcessInParallel) 0 else position)
            openESignTemplate(step, file, bundle, position)
        } else {
            openESignInstance(step, file, position)
        }
    }

    /**
     * A step with status 0 opens its local transaction in ActionDetailsFragment, flagged as mock.
     * Any other status first loads the live feed item through a repository and then navigates to
     * it.
     */
    fun openTransaction(transaction: BinderTransaction, step: WorkflowStep, position: Int) {
        if (step.status == 0) {
            val bundle = Bundle()
            val vo = BinderTransactionVO()
            vo.copyFrom(transaction)
            bundle.putParcelable("BinderTransactionVO", Parcels.wrap(vo))
            bundle.putString("binderId", transaction.objectId)
            bundle.putInt("workflow_step_position", if (presenter.flow!!.isProcessInParallel) 0 else position)
            bundle.putBoolean("show_toolbar", true)
            bundle.putBoolean("workflow_step_object_mock", true)
            bundle.putString("workflow_step_temp_binder_view_token", step.tmpBoardViewToken)
            prepareStepData(step, bundle)
            Folder2.startStackActivity(activity, MXStackActivity::class.java, ActionDetailsFragment::class.java.name, bundle, "ActionDetailsFragment")
        } else {
            // A fresh repository is made per tap. It is released with cleanup in both the success
            // and the error callback, so every outcome frees it.
            val binderApi: BinderApi2 = BinderRepository()
            binderApi.addEventListener(null)
            binderApi.fetchBinderInfo(transaction.objectId, null)
            binderApi.fetchTagInfo(transaction, object : Callback<FeedItem?> {
                override fun onCompleted(feedItem: FeedItem?) {
                    // A null feed item opens nothing, but the repository is still released below.
                    if (feedItem != null) {
                        val bundle1 = Bundle()
                        bundle1.putInt("workflow_step_position", if (presenter.flow!!.isProcessInParallel) 0 else position)
                        // Flagged as not mock, because this path opens the live item rather than
                        // the step's local copy.
                        bundle1.putBoolean("workflow_step_object_mock", false)
                        prepareStepData(step, bundle1)
                        BinderNavigator.navigateToFlowDefault(activity, feedItem, bundle1)
                    }
                    binderApi.cleanup()
                }

                override fun onError(errorCode: Int, s: String) {
                    binderApi.cleanup()
                }
            })
        }
    }

    /**
     * To-dos open the same detail screen whatever the status. Only the mock flag changes, and it
     * is true when the step has status 0.
     */
    fun openTodo(todo: BinderTodo, step: WorkflowStep, position: Int) {
        val bundle = Bundle()
        val vo = BinderTodoVO()
        vo.copyFrom(todo)
        bundle.putParcelable("BinderTodoVO", Parcels.wrap(vo))
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true)
        bundle.putBoolean("workflow_step_object_mock", step.status == 0)
        bundle.putInt("workflow_step_position", if (presenter.flow!!.isProcessInParallel) 0 else position)
        bundle.putString("workflow_step_temp_binder_view_token", step.tmpBoardViewToken)
        prepareStepData(step, bundle)
        Folder2.startStackActivity(activity, MXStackActivity::class.java, TodoDetailsFragment::class.java.name, bundle, "TodoDetailsFragment")
    }

    /**
     * Supplies the users drawn in each row's cover. The base version returns the step's assignees,
     * and a subclass may return a different list.
     */
    open fun getStepFiles(step: WorkflowStep): List<UserBase?> {
        return step.assignees
    }

    /**
     * Holds the views of one row. It is inner so that it can read steps, presenter.flow, adapter
     * and the fragment's getString.
     */
    inner class StepViewHolder(private val context: Context, itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView
        /**
         * Typed nullable, as is reviewButton, and bind checks both before every use, so a row
         * layout without them still binds.
         */
        private val yourTurnTag: FlowTagTextView?
        private val line1: View
        private val line2: View
        private val typeIcon: ImageView
        private val orderNumView: TextView
        private val statusView: TextView
        private val reviewButton: Button?
        private val itemsCover: MXCoverView
        private val typeView: TextView
        private val noOrderIcon: ImageView
        private val cardLayout: View

        init {
            titleView = itemView.findViewById(R.id.tv_title)
            typeView = itemView.findViewById(R.id.tv_type)
            yourTurnTag = itemView.findViewById(R.id.tv_your_turn)
            line1 = itemView.findViewById(R.id.line1)
            line2 = itemView.findViewById(R.id.line2)
            typeIcon = itemView.findViewById(R.id.iv_type)
            orderNumView = itemView.findViewById(R.id.tv_order_num)
            statusView = itemView.findViewById(R.id.tv_status)
            reviewButton = itemView.findViewById(R.id.tv_review)
            itemsCover = itemView.findViewById(R.id.items_cover)
            noOrderIcon = itemView.findViewById(R.id.iv_no_order)
            cardLayout = itemView.findViewById(R.id.layout_card)
        }

        /**
         * Fills the row's number slot with either the 1-based order number or an icon. A
         * completed, skipped or canceled step gets its own icon whatever the flow's state; for any
         * other step, the flow's status decides.
         */
        private fun bindOrderNumber(step: WorkflowStep, position: Int) {
            // Step status: 20 completed, 30 canceled, 50 skipped
            when (step.status) {
                20, 50 -> {
                    orderNumView.text = ""
                    orderNumView.visibility = View.GONE
                    noOrderIcon.visibility = View.VISIBLE
                    noOrderIcon.setImageResource(R.drawable.ic_flow_step_completed)
                    noOrderIcon.setBackgroundResource(R.drawable.bg_workflow_step_order_num_completed)
                    // Drawable.setTint exists from Lollipop on, so older versions keep the
                    // drawable's own colour.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        noOrderIcon.getDrawable().setTint(ContextCompat.getColor(context, R.color.white))
                    }
                }

                30 -> {
                    orderNumView.text = ""
                    orderNumView.visibility = View.GONE
                    noOrderIcon.visibility = View.VISIBLE
                    noOrderIcon.setImageResource(R.drawable.ic_flow_step_canceled)
                    noOrderIcon.setBackgroundResource(R.drawable.bg_workflow_step_order_num_canceled)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        noOrderIcon.getDrawable().setTint(ContextCompat.getColor(context, R.color.white))
                    }
                }

                else -> {
                    // Flow status: 10 in progress, 20 completed, 30 canceled
                    val flow: Workflow? = presenter.flow
                    // In a running flow, parallel steps show a tinted no-order icon because they
                    // have no sequence. Sequential steps show their number, so position 2 reads as
                    // 3.
                    if (flow != null && flow.status == 10) {
                        if (flow.isProcessInParallel) {
                            orderNumView.text = ""
                            orderNumView.setBackground(null)
                            noOrderIcon.visibility = View.VISIBLE
                            noOrderIcon.setImageResource(R.drawable.bg_workflow_no_order)
                            noOrderIcon.setBackground(null)
                            orderNumView.visibility = View.GONE
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                noOrderIcon.getDrawable().setTint(MaterialColors.getColor(noOrderIcon, R.attr.colorOnSurfaceVariant))
                            }
                        } else {
                            orderNumView.text = String.format("%d", position + 1)
                            orderNumView.setBackground(null)
                            noOrderIcon.visibility = View.GONE
                            noOrderIcon.setBackground(null)
                            orderNumView.visibility = View.VISIBLE
                        }
                    } else if (flow != null && flow.status == 20) {
                        // Reached for a step that is not itself completed, skipped or canceled
                        // while the flow is completed, so the row still takes the completed icon.
                        orderNumView.text = ""
                        orderNumView.visibility = View.GONE
                        noOrderIcon.visibility = View.VISIBLE
                        noOrderIcon.setImageResource(R.drawable.ic_flow_step_completed)
                        noOrderIcon.setBackgroundResource(R.drawable.bg_workflow_step_order_num_completed)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            noOrderIcon.getDrawable().setTint(ContextCompat.getColor(context, R.color.white))
                        }
                    } else if (flow != null && flow.status == 30) {
                        // Likewise, a canceled flow gives such a step the canceled icon and
                        // background.
                        orderNumView.text = ""
                        orderNumView.visibility = View.GONE
                        noOrderIcon.visibility = View.VISIBLE
                        noOrderIcon.setImageResource(R.drawable.ic_flow_step_canceled)
                        noOrderIcon.setBackgroundResource(R.drawable.bg_workflow_step_order_num_canceled)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            noOrderIcon.getDrawable().setTint(ContextCompat.getColor(context, R.color.white))
                        }
                    } else if (flow != null && flow.isProcessInParallel) {
                        // For a flow with any other status, parallel steps get the same no-order
                        // icon as in the running case, tinted through the context's theme
                        // attribute.
                        orderNumView.text = ""
                        orderNumView.setBackground(null)
                        noOrderIcon.visibility = View.VISIBLE
                        noOrderIcon.setImageResource(R.drawable.bg_workflow_no_order)
                        noOrderIcon.setBackground(null)
                        orderNumView.visibility = View.GONE
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            noOrderIcon.getDrawable().setTint(MaterialColors.getColor(context, R.attr.colorOnSurfaceVariant, 0))
                        }
                    } else {
                        // Also reached when presenter.flow is null, so the row still shows its
                        // 1-based number.
                        orderNumView.text = String.format("%d", position + 1)
                        orderNumView.setBackground(null)
                        noOrderIcon.visibility = View.GONE
                        noOrderIcon.setBackground(null)
                        orderNumView.visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Fills one row from steps[position]: connector lines, type label and icon, title, order
         * slot and user cover, then the status text, tags and review button.
         */
        fun bind(position: Int) {
            val step = steps[position]
            // The first row hides line1 and the last row hides line2. With three rows, row 0 shows
            // only line2, row 1 shows both, and row 2 shows only line1; a single row shows
            // neither.
            if (position == 0) {
                if (adapter.getItemCount() == 1) {
                    line1.visibility = View.GONE
                    line2.visibility = View.GONE
                } else {
                    line1.visibility = View.GONE
                    line2.visibility = View.VISIBLE
                }
            } else if (position == adapter.getItemCount() - 1) {
                line1.visibility = View.VISIBLE
                line2.visibility = View.GONE
            } else {
                line1.visibility = View.VISIBLE
                line2.visibility = View.VISIBLE
            }
            // Rows are recycled, so every view that a later branch may change is reset here first:
            // status colour, card alpha, status visibility, tag, review button and cover.
            statusView.setTextColor(MaterialColors.getColor(statusView, R.attr.colorOnSurfaceVariant))
            cardLayout.alpha = 1f
            statusView.visibility = View.VISIBLE
            yourTurnTag?.setVisibility(View.GONE)
            reviewButton?.setVisibility(View.GONE)
            itemsCover.visibility = View.VISIBLE
            val type = step.type
            val title: String
            var typeStr: String
            val typeIconRes: Int
            // The type code decides the label, the icon and which entity baseObject is cast to.
            // Types 30, 40 and 41 are transactions, 50 is a signature file and 60 a to-do; any
            // other type leaves the label and title empty with icon resource 0.
            if (type == 30) {
                typeStr = getString(R.string.File_Request)
                typeIconRes = R.drawable.ic_action_type_file_request
                title = (step.baseObject as BinderTransaction).title
            } else if (type == 50) {
                typeStr = getString(R.string.E_Sign)
                typeIconRes = R.drawable.ic_action_type_esign
                title = (step.baseObject as SignatureFile).name
            } else if (type == 60) {
                typeStr = getString(R.string.To_Do_)
                typeIconRes = R.drawable.ic_action_type_to_do
                title = (step.baseObject as BinderTodo).name
            } else if (type == 40) {
                typeStr = getString(R.string.Approval)
                typeIconRes = R.drawable.ic_action_type_approval
                title = (step.baseObject as BinderTransaction).title
            } else if (type == 41) {
                typeStr = getString(R.string.Acknowledgement)
                typeIconRes = R.drawable.ic_action_type_ackownledgement
                title = (step.baseObject as BinderTransaction).title
            } else {
                typeStr = ""
                typeIconRes = 0
                title = typeStr
            }
            // The entity's title is used only for a real object. A null or mock baseObject falls
            // back to the step's own name.
            if (step.baseObject != null && !step.baseObject!!.isMock) {
                titleView.text = title
            } else {
                titleView.text = step.name
            }
            typeView.text = typeStr
            typeIcon.setImageResource(typeIconRes)
            bindOrderNumber(step, position)
            CoverHelper.showTwoUsers(itemsCover, getStepFiles(step))
            // For steps with status 0 and 10, the text also depends on the flow's status. For 20,
            // 50 and 30 it depends on the step alone, and any other status keeps the reset values.
            when (step.status) {
                0 -> {
                    val flow: Workflow? = presenter.flow
                    // A not-started step in a canceled flow reads Canceled.
                    if (flow != null && flow.status == 30) {
                        statusView.text = getString(R.string.Canceled)
                    } else {
                        statusView.text = getString(R.string.Not_Started)
                    }
                }

                10 -> {
                    val flow: Workflow? = presenter.flow
                    if (flow != null && flow.status == 10) {
                        // Both values come from WorkflowUtil. A due date of 0 is treated as none,
                        // so such a step is never shown as overdue or due today.
                        val isYourTurn = WorkflowUtil.isStepYourTurn(flow, step)
                        val dueDate = WorkflowUtil.getStepDueDate(flow, step)
                        // Overdue step
                        if (dueDate != 0L && dueDate < System.currentTimeMillis()) {
                            // A past due time that still falls on today shows the due-today tag,
                            // and one from an earlier day shows the overdue tag. In both cases the
                            // status text is hidden.
                            if (DateTimeUtils.isToday(dueDate)) {
                                if (yourTurnTag != null) {
                                    yourTurnTag.showDueToday()
                                }
                            } else {
                                if (yourTurnTag != null) {
                                    yourTurnTag.showOverdue()
                                }
                            }
                            if (yourTurnTag != null) {
                                yourTurnTag.setVisibility(View.VISIBLE)
                            }
                            // Whose turn it is decides between the review button and the user
                            // cover, whether or not the step is overdue.
                            if (isYourTurn) {
                                if (reviewButton != null) {
                                    reviewButton.setVisibility(View.VISIBLE)
                                }
                                itemsCover.visibility = View.GONE
                            } else {
                                if (reviewButton != null) {
                                    reviewButton.setVisibility(View.GONE)
                                }
                                itemsCover.visibility = View.VISIBLE
                            }
                            statusView.visibility = View.GONE
                        } else {
                            // Without a passed due date, only the user whose turn it is gets the
                            // your-turn tag and the review button. Everyone else sees the cover
                            // and the In Progress text.
                            if (isYourTurn) {
                                if (yourTurnTag != null) {
                                    yourTurnTag.showYourTurn()
                                }
                                if (yourTurnTag != null) {
                                    yourTurnTag.setVisibility(View.VISIBLE)
                                }
                                if (reviewButton != null) {
                                    reviewButton.setVisibility(View.VISIBLE)
                                }
                                itemsCover.visibility = View.GONE
                                statusView.visibility = View.GONE
                            } else {
                                if (yourTurnTag != null) {
                                    yourTurnTag.setVisibility(View.GONE)
                                }
                                if (reviewButton != null) {
                                    reviewButton.setVisibility(View.GONE)
                                }
                                itemsCover.visibility = View.VISIBLE
                                statusView.visibility = View.VISIBLE
                                statusView.text = getString(R.string.In_Progress)
                            }
                        }
                    } else if (flow != null && flow.status == 30) {
                        // A step still marked in progress in a canceled flow reads Canceled. Any
                        // other flow status, or a null flow, reads Not Started.
                        statusView.text = getString(R.string.Canceled)
                    } else {
                        statusView.text = getString(R.string.Not_Started)
                    }
                }

                20 -> {
                    statusView.text = getString(R.string.Completed)
                    // Finished and skipped rows are dimmed to half opacity. The reset at the top
                    // of bind restores full opacity when the holder shows another step.
                    cardLayout.alpha = 0.5f
                }

                50 -> {
                    statusView.text = getString(R.string.Skipped)
                    cardLayout.alpha = 0.5f
                }

                30 -> {
                    // Step status 30 reads Declined, drawn in the negative colour, and the card
                    // keeps full opacity.
                    statusView.text = getString(R.string.Declined)
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.colorNegative))
                }

                else -> {}
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mRootView comes from the base fragment and holds the inflated layout. The view returned
        // here is the one onViewCreated searches for the recycler.
        mRootView = inflater.inflate(R.layout.fragment_work_flow, container, false)
        return mRootView
    }

    override fun onFlowChanged() {
        // Rebinds every row, so order icons, status text and layout types follow the presenter's
        // updated flow even when the step list itself is unchanged.
        adapter.notifyDataSetChanged()
    }

    /**
     * Takes its row count and content from the fragment's steps list and its layout choice from
     * presenter.flow. Tap, long-press and menu handling for each row also live here.
     */
    inner class WorkflowStepAdapter(private val context: Context) :
        RecyclerView.Adapter<StepViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepViewHolder {
            var v: View? = null
            // Only view types 10 and 20 have a layout, and the !! below requires one of them.
            if (viewType == 10) {
                v = LayoutInflater.from(context)
                    .inflate(R.layout.layout_workflow_step_item_normal, parent, false)
            } else if (viewType == 20) {
                v = LayoutInflater.from(context)
                    .inflate(R.layout.layout_workflow_step_item_in_progress, parent, false)
            }
            return StepViewHolder(context, v!!)
        }

        // 20: in-progress layout, 10: normal layout
        override fun getItemViewType(position: Int): Int {
            // In a running sequential flow, a step with status 10 gets 20. In a parallel flow, the
            // step also needs WorkflowUtil.isStepYourTurn to be true, or it gets 10. Any step in a
            // flow that is not running gets 10, and presenter.flow must be non-null here.
            val step = steps[position]
            val flow: Workflow? = presenter.flow
            if (flow!!.isProcessInParallel) {
                return if (step.status == 10 && WorkflowUtil.isStepYourTurn(
                        flow,
                        step
                    )
                ) {
                    if (flow.status == 10) {
                        20
                    } else {
                        10
                    }
                } else {
                    10
                }
            } else if (step.status == 10) {
                return if (flow.status == 10) {
                    20
                } else {
                    10
                }
            } else {
                return 10
            }
        }

        /**
         * Listeners are set again on every bind, replacing those left by the holder's previous
         * row.
         */
        override fun onBindViewHolder(holder: StepViewHolder, position: Int) {
            holder.bind(position)
            // Taps route by step type, and a step without a baseObject does nothing. The open
            // methods receive position + 1, so row 0 is passed as 1.
            holder.itemView.setOnClickListener { view ->
                val step = steps[position]
                when (step.type) {
                    50 -> {
                        if (step.baseObject == null) {
                            return@setOnClickListener
                        }
                        openESign(step, step.baseObject as SignatureFile, position + 1)
                    }

                    60 -> {
                        if (step.baseObject == null) {
                            return@setOnClickListener
                        }
                        openTodo(step.baseObject as BinderTodo, step, position + 1)
                    }

                    30, 40, 41 -> {
                        if (step.baseObject == null) {
                            return@setOnClickListener
                        }
                        openTransaction(step.baseObject as BinderTransaction, step, position + 1)
                    }

                    else -> {}
                }
            }
            bindLongClick(holder.itemView, position)
        }

        override fun getItemCount(): Int {
            return steps.size
        }

        /**
         * Called from the positive button of the in-progress warning. The edit runs only if
         * canEditStep still holds at the moment of confirmation.
         */
        private fun onEditConfirmed(workflow: Workflow, step: WorkflowStep, action: (workflow: Workflow, step: WorkflowStep) -> Unit, dialog: DialogInterface, which: Int) {
            if (canEditStep(workflow, step)) {
                action(workflow, step)
            }
        }

        /**
         * Confirmation callback of removeStep. It repeats the owner, step-status, flow-status and
         * single-step checks at confirm time, and only then does presenter.updateStep receive the
         * step.
         */
        private fun onRemoveConfirmed(workflow: Workflow, step: WorkflowStep, dialog: DialogInterface, which: Int) {
            if (!userBinder.isOwner) {
                return
            }
            if (step.status >= 20) {
                BinderActionUtil.showUnableToRemove(this@WorkflowFragment.requireContext(), FeedMessageHelper.getActionTypeStringByWorkflowStep(step))
                return
            }

            if (workflow.status >= 20) {
                return
            }
            if (workflow.steps.size == 1) {
                BinderActionUtil.showUnableToRemoveStep(this@WorkflowFragment.requireContext())
                return
            }
            presenter.updateStep(step)
        }

        /**
         * The flow and step are read once at bind time, so the menu acts on the objects from that
         * bind. The values 1, 2 and 3 become the menu item ids for edit, add-after and remove.
         */
        private fun bindLongClick(itemView: View, position: Int) {
            val flow = presenter.flow!!
            val step = steps[position]
            itemView.setOnLongClickListener {
                return@setOnLongClickListener showStepMenu(1, 2, 3, flow, step, itemView, position, it)
            }
        }

        /**
         * Each choice is checked again before it acts, and remove goes through removeStep's own
         * checks. Always returns true, so the click counts as handled.
         */
        private fun onItemClick(editMenuId: Int, addStepMenuId: Int, removeStepMenuId: Int, flow: Workflow, step: WorkflowStep,
                position: Int, item: MenuItem): Boolean {
            when (item.itemId) {
                editMenuId -> {
                    if (canEditStep(flow, step)) {
                        confirmEditStep(flow, step, position)
                    }
                }

                addStepMenuId -> {
                    if (canAddStepAfter(flow, step)) {
                        addStepAfter(flow, step)
                    }
                }

                removeStepMenuId -> {
                    removeStep(flow, step)
                }
            }
            return true
        }

        /**
         * Adds only the items that this step allows, all in group 0 with the same order value.
         * With no items no popup appears, yet the long-press is still reported as handled.
         */
        private fun showStepMenu(editMenuId: Int, addStepMenuId: Int, removeStepMenuId: Int, flow: Workflow,
                step: WorkflowStep, itemView: View, position: Int, view: View): Boolean {
            val menu = PopupMenu(requireContext(), itemView)
            if (canEditStep(flow, step)) {
                menu.menu.add(0, editMenuId, 1, R.string.edit_content)
            }
            if (canAddStepAfter(flow, step)) {
                menu.menu.add(0, addStepMenuId, 1, R.string.Add_Step_After)
            }
            if (WorkflowUtil.canRemoveStep(step)) {
                menu.menu.add(0, removeStepMenuId, 1, R.string.Remove_Step)
            }
            if (menu.menu.size() > 0) {
                menu.setOnMenuItemClickListener {
                    return@setOnMenuItemClickListener onItemClick(editMenuId, addStepMenuId, removeStepMenuId, flow, step, position, it)
                }
                menu.show()
            }
            return true
        }

        /**
         * Builds openStep, which launches the editor for the step's type. It runs at once, or for
         * a step with status 10 only after the user confirms in a warning dialog.
         */
        private fun confirmEditStep(flow: Workflow, step: WorkflowStep, position: Int) {
            if (!canEditStep(flow, step)) {
                return
            }
            val openStep = fun(flow: Workflow, step: WorkflowStep) {
                when (step.type) {
                    // To-dos and transactions open NewActionActivity with the step's object.
                    // Unlike the tap path, position here is the 0-based row, because it comes from
                    // bindLongClick.
                    60 -> {
                        startActivity(
                            NewActionActivity.createTodoEditIntent(
                                this@WorkflowFragment.requireContext(),
                                step.objectId,
                                step.baseObject as BinderTodo,
                                position
                            )
                        )
                    }
                    30, 40, 41 -> {
                        startActivity(
                            NewActionActivity.createEditIntent(
                                this@WorkflowFragment.requireContext(),
                                step.objectId,
                                step.baseObject as BinderTransaction,
                                position
                            )
                        )
                    }
                    50 -> {
                        // A mock signature goes through a view-token lookup before ESignActivity
                        // opens; a real one opens directly in the else branch.
                        if (step.baseObject!!.isMock) {
                            // Mock signature: resolve the real file through the step's view token first
                            val binder = Bundle()
                            // The mock's id is stored before the lookup starts. The remaining keys
                            // are added only once the real file arrives in onCompleted.
                            binder.putString("mock_signature_id", step.baseObject!!.id)
                            val viewTokenInteractor = ViewTokenInteractor()
                            viewTokenInteractor.setViewToken(step.tmpBoardViewToken)
                            val file = step.baseObject as SignatureFile
                            viewTokenInteractor.findSignatureFile(
                                file.signatureReference,
                                object : Callback<SignatureFile> {
                                    // The signees come from the mock file captured before the
                                    // lookup, not from the resolved obj. The bundle also carries
                                    // the binder's board id and the step id.
                                    override fun onCompleted(obj: SignatureFile?) {
                                        Log.d(LOG_TAG, "findESignObject: success")
                                        val vo = BinderFileVO()
                                        vo.copyFrom(obj)
                                        binder.putParcelable("BinderFileVO", Parcels.wrap(vo))
                                        binder.putString("binderId", obj?.objectId)
                                        binder.putBoolean("workflow_step_object_mock", step.status == 0)
                                        binder.putString("workflow_binder_id", userBinder.boardId)
                                        val signees: MutableList<BinderSigneeVO?> = ArrayList<BinderSigneeVO?>()
                                        val fileSignees = file.signees
                                        if (fileSignees != null) {
                                            for (u in fileSignees) {
                                                val vo = BinderSigneeVO()
                                                vo.copyFrom(u)
                                                signees.add(vo)
                                            }
                                        }
                                        Log.d(LOG_TAG, "openESignTemplate: signees=$signees")
                                        binder.putParcelable("workflow_esign_real_signees", Parcels.wrap(signees))
                                        binder.putString("workflow_step_id", step.id)
                                        prepareStepData(step, binder)
                                        startActivity(
                                            ESignActivity.newEditIntent(
                                                requireActivity(),
                                                obj?.objectId,
                                                obj,
                                                4,
                                                binder
                                            )
                                        )
                                    }

                                    // A failed lookup is only logged, so the long-press edit opens
                                    // nothing.
                                    override fun onError(errorCode: Int, s: String?) {
                                        Log.e(LOG_TAG, "findESignObject: errorCode=$errorCode, message=$s")
                                    }
                                })
                        } else {
                            // A real signature file opens directly in ESignActivity using the
                            // step's object id.
                            startActivity(
                                ESignActivity.newIntentWithOrg(
                                    requireActivity(),
                                    step.objectId,
                                    step.baseObject as SignatureFile,
                                    null,
                                    null,
                                    4,
                                    true,
                                    null
                                )
                            )
                        }
                    }
                }
            }
            // Dismiss passes no listener, so cancelling only closes the dialog and the step stays
            // unedited.
            if (step.status == 10) {
                MaterialAlertDialogBuilder(this@WorkflowFragment.requireContext())
                    .setTitle(R.string.Step_in_progress)
                    .setMessage(R.string.edit_step_msg)
                    .setPositiveButton(
                        R.string.Edit_step
                    ) { dialog, which -> onEditConfirmed(flow, step, openStep, dialog, which) }
                    .setNegativeButton(R.string.Dismiss, null)
                    .show()
            } else {
                openStep(flow, step)
            }
        }

        private fun canEditStep(flow: Workflow, step: WorkflowStep): Boolean {
            return WorkflowUtil.canEditContent(step.baseObject)
        }

        private fun canAddStepAfter(flow: Workflow, step: WorkflowStep): Boolean {
            return WorkflowUtil.canAddStepAfter(step)
        }

        private fun addStepAfter(flow: Workflow, step: WorkflowStep) {
            // When WorkflowUtil.isStepLimitReached (the 200-step limit) is true, no step is added. The alert receives the
            // flow's total step count and 200.
            if (WorkflowUtil.isStepLimitReached(flow)) {
                BinderActionUtil.showStepLimitReachedAlert(
                    this@WorkflowFragment.requireContext(), flow.totalSteps,
                    200
                )
                return
            }
            // When the limit is not reached, the new step is created in NewFlowStepActivity, which
            // receives the step it should follow.
            startActivity(NewFlowStepActivity.createIntent(requireContext(), step))
        }

        /**
         * Checks run in order and stop at the first failure: only the owner may remove; a step
         * with status 20 or above shows an alert naming its type; a flow with status 20 or above
         * stops silently; a lone remaining step shows its own alert; otherwise a confirmation
         * dialog names the item.
         */
        private fun removeStep(flow: Workflow, step: WorkflowStep) {
            if (!userBinder.isOwner) {
                return
            }

            if (step.status >= 20) {
                BinderActionUtil.showUnableToRemove(this@WorkflowFragment.requireContext(), FeedMessageHelper.getActionTypeStringByWorkflowStep(step))
                return
            }

            if (flow.status >= 20) {
                return
            }
            if (flow.steps.size == 1) {
                BinderActionUtil.showUnableToRemoveStep(this@WorkflowFragment.requireContext())
                return
            }

            BinderActionUtil.showRemoveConfirm(
                this@WorkflowFragment.requireContext(),
                FeedMessageHelper.getItemName(step)
            ) { dialog, which -> onRemoveConfirmed(flow, step, dialog, which) }
        }
    }

    /**
     * Not cancelable, so the only way out is OK, which finishes the host activity.
     */
    fun showTemplateDeletedAlert() {
        Log.d(LOG_TAG, "showTemplateDeletedAlert: ")
        val builder: AlertDialog.Builder = ColoredAlertDialogBuilder(requireContext())
        builder.setCancelable(false)
        builder.setMessage(R.string.This_template_has_been_deleted_its_not_available_anymore)
        builder.setPositiveButton(R.string.OK) { dialog, which -> finishWorkflow(dialog, which) }.show()
    }

    private fun finishWorkflow(dialog: DialogInterface, which: Int) {
        requireActivity().finish()
    }

    /**
     * openESign calls this only for steps whose status is not 0, so the mock flag written here is
     * false. The file then opens in SignatureDetailFragment inside a stack activity.
     */
    private fun openESignInstance(step: WorkflowStep, file: SignatureFile, position: Int) {
        Log.d(LOG_TAG, "openESignInstance: ")
        val bundle = Bundle()
        val vo = BinderFileVO()
        vo.copyFrom(file)
        bundle.putParcelable("BinderFileVO", Parcels.wrap(vo))
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true)
        bundle.putString("binderId", userBinder.boardId)
        bundle.putBoolean("workflow_step_object_mock", step.status == 0)
        bundle.putInt("workflow_step_position", if (presenter.flow!!.isProcessInParallel) 0 else position)
        prepareStepData(step, bundle)
        Folder2.startStackActivity(
            activity,
            MXStackActivity::class.java,
            SignatureDetailFragment::class.java.name,
            bundle,
            SignatureDetailFragment.LOG_TAG
        )
    }

    /**
     * Called only for not-started steps. The signee data depends on the board: isBoardType200
     * sends a map from sequence to user id, and any other board sends full signee VOs plus the
     * file id under workflow_not_started_step_item_id.
     */
    private fun openESignTemplate(step: WorkflowStep, file: SignatureFile, bundle: Bundle, position: Int) {
        Log.d(LOG_TAG, "openESignTemplate: ")
        val signees = file.signees
        if (userBinder.isBoardType200) {
            Log.d(LOG_TAG, "openESignTemplate: in workflow template")
            val signeeMapping = SparseArray<String>()
            if (signees != null) {
                for (u in signees) {
                    // Signees without an actor are skipped, so their sequences are absent from the
                    // map. A signee with sequence 2 becomes key 2, holding its actor's userId.
                    val user = u.actor ?: continue
                    signeeMapping.put(u.sequence.toInt(), user.userId)
                }
            }
            Log.d(LOG_TAG, "openESignTemplate: signeeMapping=$signeeMapping")
            bundle.putParcelable("workflow_esign_signees", Parcels.wrap(signeeMapping))
        } else {
            Log.d(LOG_TAG, "openESignTemplate: in workflow instance")
            val signeeVOs = ArrayList<BinderSigneeVO?>()
            if (signees != null) {
                for (u in signees) {
                    val vo = BinderSigneeVO()
                    vo.copyFrom(u)
                    signeeVOs.add(vo)
                }
            }
            Log.d(LOG_TAG, "openESignTemplate: signees=$signeeVOs")
            bundle.putParcelable("workflow_esign_real_signees", Parcels.wrap(signeeVOs))
            bundle.putString("workflow_not_started_step_item_id", file.id)
        }
        // The keys from here on are written for both board kinds, after the signee data.
        val vo = BinderFileVO()
        vo.copyFrom(file)
        bundle.putParcelable("BinderFileVO", Parcels.wrap(vo))
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true)
        bundle.putString("binderId", userBinder.boardId)
        bundle.putBoolean("workflow_step_object_mock", step.status == 0)
        bundle.putInt("workflow_step_position", if (presenter.flow!!.isProcessInParallel) 0 else position)
        bundle.putString("workflow_step_temp_binder_view_token", step.tmpBoardViewToken)
        bundle.putString("workflow_binder_id", userBinder.boardId)
        bundle.putString("workflow_step_id", step.id)
        prepareStepData(step, bundle)
        Folder2.startStackActivity(
            activity,
            MXStackActivity::class.java,
            SignatureDetailFragment::class.java.name,
            bundle,
            SignatureDetailFragment.LOG_TAG
        )
    }

    /**
     * Each launch calls this after writing its other keys, so an override can add or replace
     * entries. The base version sets only workflow_preview_type to 102 and does nothing for a null
     * bundle.
     */
    open fun prepareStepData(step: WorkflowStep, bundle: Bundle?) {
        Log.d(LOG_TAG, "prepareStepData: ")
        if (bundle != null) {
            bundle.putInt("workflow_preview_type", 102)
        }
    }

    /**
     * Replaces the rows and, when asked, scrolls to the first step with status 10. With steps of
     * status 20, 10, 10 it scrolls to row 1; if no step is in progress, the previous
     * inProgressPosition is used.
     */
    override fun showSteps(steps: List<WorkflowStep>, scrollToProgress: Boolean) {
        this.steps = CollectionUtils.copyList(steps)
        adapter.notifyDataSetChanged()
        if (scrollToProgress) {
            var position = 0
            for (step in this.steps) {
                if (step.status == 10) {
                    inProgressPosition = position
                    break
                }
                position++
            }
            recyclerView.scrollToPosition(inProgressPosition)
        }
    }

    override fun showError(errorCode: Int, message: String) {
        // Errors are only logged, and the list keeps whatever it showed before.
        Log.e(LOG_TAG, "onBinderLoadError: code=$errorCode, message=$message")
    }

    override fun showEmpty() {
        // Having no steps closes the host activity. The null check covers a fragment that is no
        // longer attached.
        val activity: Activity? = activity
        activity?.finish()
    }

    companion object {
        /**
         * Tag for every Log call in this fragment.
         */
        private const val LOG_TAG = "WorkflowFragment"
    }
}
