/*
 * Shows a welcome screen for a workflow (flow) group, with its cover, owner, welcome message and
 * the steps assigned to the current user. Launcher.createIntent packs the UserBinder as a
 * Parceler-wrapped UserBinderVO together with an optional jump intent. onCreate unpacks it, binds
 * the views and picks one of two modes from whether a jump intent is present. It then hands the
 * binder to a WorkflowFolderPresenter. As the WorkflowFolderView, the activity gets showFlow,
 * showEmpty or showError back; showFlow fills the header and calls renderSteps. Every close, start
 * or hide action goes through openChatAndFinish, and onDestroy detaches and cleans up the
 * presenter.
 */
package com.belrazo.mepsdk.chat

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.binder.model.BoardUser
import app.binder.model.WorkflowStep
import app.callback.ProfileInteractorImpl
import app.deeplink.SessionUtils
import app.util.UserNameUtil
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.WorkflowFolder
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverHelper
import com.belrazo.mepsdk.widget.MXCoverView
import conversation.WorkflowFolderPresenter
import conversation.WorkflowFolderView
import org.parceler.Parcels

/**
 * 流欢迎页
 */

class FlowWelcomeActivity : BaseActivity2(), WorkflowFolderView {

    private lateinit var presenter: WorkflowFolderPresenter

    private lateinit var coverView: MXCoverView
    private lateinit var titleView: TextView
    private lateinit var avatarView: MXCoverView
    private lateinit var nameView: TextView
    private lateinit var userTitleView: TextView
    private lateinit var welcomeMsgView: TextView
    private lateinit var stepCountTv: TextView
    private lateinit var noStepsAssigneeTv: TextView
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout
    private lateinit var turnOnOffInfoTv: TextView

    private lateinit var userBinder: UserBinder

    //是否有按钮
    private var hasJumpIntent: Boolean = true

    companion object Launcher {
        internal const val EXTRA_BINDER_VO = "UserBinderVO"
        private const val EXTRA_JUMP_INTENT = "jump_intent"

        @JvmStatic
        fun createIntent(context: Context, binder: UserBinder, jumpIntent: Intent?): Intent {
            val intent = Intent(context, FlowWelcomeActivity::class.java)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; from
            // an Activity, CLEAR_TOP is used instead.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // The binder is copied into a UserBinderVO so Parceler can wrap it as an extra;
            // getUserBinder reverses this step.
            val vo = UserBinderVO()
            vo.copyFrom(binder)
            intent.putExtra(EXTRA_BINDER_VO, Parcels.wrap(vo))
            jumpIntent?.let {
                intent.putExtra(EXTRA_JUMP_INTENT, it)
            }
            return intent
        }
    }

    /**
     * Unwraps the extra written by createIntent and turns it back into a UserBinder.
     */
    private fun getUserBinder(): UserBinder {
        val vo =
            Parcels.unwrap<UserBinderVO>(intent.getParcelableExtra(EXTRA_BINDER_VO))
        return vo.toUserBinder()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_flow_welcome)
        val toolbar: Toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close)
        // Closing also goes through openChatAndFinish, so it opens the chat whenever a jump intent
        // is present.
        toolbar.setNavigationOnClickListener { view -> onCloseClick(view) }

        // get binder
        userBinder = getUserBinder()

        coverView = findViewById(R.id.cover)
        titleView = findViewById(R.id.title)
        avatarView = findViewById(R.id.user_avatar)
        nameView = findViewById(R.id.name)
        userTitleView = findViewById(R.id.user_title)
        welcomeMsgView = findViewById(R.id.tv_welcome_msg)
        stepCountTv = findViewById(R.id.tv_step_count)
        noStepsAssigneeTv = findViewById(R.id.no_steps_assign_to_you)
        moreCountTv = findViewById(R.id.tv_more_count)
        stepsLayout = findViewById(R.id.layout_steps)
        turnOnOffInfoTv = findViewById(R.id.tv_turn_off_on_info)

        val flowCoverHintTv = findViewById<ImageView>(R.id.iv_binder_bg)
        // The dark variant is only chosen on API 29 and above; older versions always get the light
        // image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (UiUtils.isDarkMode(this)) {
                flowCoverHintTv.setImageResource(R.drawable.ic_flow_cover_binder_dark)
            } else {
                flowCoverHintTv.setImageResource(R.drawable.ic_flow_cover_binder)
            }
        } else {
            flowCoverHintTv.setImageResource(R.drawable.ic_flow_cover_binder)
        }


        val startBtn = findViewById<Button>(R.id.btn_get_started)
        val hiddeBtn = findViewById<Button>(R.id.btn_hide)
        val jumpIntent = getJumpIntent()
        // With a jump intent, the start and hide buttons appear and the on/off info is hidden;
        // without one, the buttons and all step labels are hidden and only the info text shows.
        if (jumpIntent != null) {
            hasJumpIntent = true
            startBtn.setOnClickListener { view -> onStartClick(view) }
            hiddeBtn.setOnClickListener { view -> onHideClick(view) }
            startBtn.visibility = View.VISIBLE
            hiddeBtn.visibility = View.VISIBLE
            turnOnOffInfoTv.visibility = View.GONE
        } else {
            hasJumpIntent = false
            startBtn.visibility = View.GONE
            hiddeBtn.visibility = View.GONE
            moreCountTv.visibility = View.GONE
            noStepsAssigneeTv.visibility = View.GONE
            stepCountTv.visibility = View.GONE
            turnOnOffInfoTv.visibility = View.VISIBLE
        }
        // setData comes before attachView, so the presenter already has the binder when the view
        // is attached.
        presenter = WorkflowFolderPresenter()
        presenter.setData(userBinder)
        presenter.attachView(this)
    }

    override fun onDestroy() {
        // Detaches before cleanup so the presenter stops calling back into this activity.
        presenter.detachView()
        presenter.cleanup()
        super.onDestroy()
    }

    private fun getJumpIntent(): Intent? {
        return intent.getParcelableExtra(EXTRA_JUMP_INTENT)
    }

    private fun onCloseClick(view: View) {
        openChatAndFinish()
    }

    private fun onStartClick(view: View) {
        openChatAndFinish()
    }

    private fun onHideClick(view: View) {
        // Sets the muted flag on the profile interactor before the chat is opened.
        ProfileInteractorImpl.getInstance().setMuted(true)
        openChatAndFinish()
    }

    /**
     * If there is no jump intent, the activity just finishes and no chat is opened.
     */
    private fun openChatAndFinish() {
        val jumpIntent = getJumpIntent()
        if (jumpIntent != null) {
            startActivity(OpenChat.ChatActivity.getStartIntentFromJump(this, jumpIntent))
        }
        finish()
    }

    private fun renderSteps(workflow: WorkflowFolder) {
        // Clears the rows and labels from any earlier call first, so a repeated showFlow does not
        // add duplicate rows.
        stepsLayout.removeAllViews()
        moreCountTv.visibility = View.GONE
        noStepsAssigneeTv.visibility = View.GONE
        stepCountTv.visibility = View.GONE
        if (!hasJumpIntent) {
            // Steps are only listed when there is a chat to jump to
            return
        }

        // Keeps the steps, in orderNumber order, that have at least one assignee whose userId
        // matches the current user's; the assignees list is only used to test for such a match.
        val steps = ArrayList<WorkflowStep>()
        //按照步骤的order排序
        workflow.steps.sortedBy { it.orderNumber }.forEachIndexed { index, step ->
            val assignees = ArrayList<BoardUser>()
            step.assignees.forEachIndexed { _, u ->
                if (TextUtils.equals(
                        ProfileInteractorImpl.getInstance().binderInfo.userId, u.userId
                    )
                ) {
                    assignees.add(u)
                }
            }
            if (assignees.isNotEmpty()) {
                steps.add(step)
            }
        }

        if (steps.isEmpty()) {
            noStepsAssigneeTv.visibility = View.VISIBLE
            stepCountTv.visibility = View.GONE
        } else {
            noStepsAssigneeTv.visibility = View.GONE
            stepCountTv.visibility = View.VISIBLE


            // The plural form is chosen from the number of matching steps; for example, 5 steps
            // gives the count text for 5.
            stepCountTv.text = resources.getQuantityString(
                R.plurals.flow_steps_assigned_to_you, steps.size, steps.size
            )
            // With 5 matching steps, the extra label reads 2 more and only the first three rows
            // are inflated; with exactly 3 steps, no extra label is shown.
            if (steps.size > 3) {
                // At most 3 step titles are listed; the rest is shown as a count
                moreCountTv.visibility = View.VISIBLE
                moreCountTv.text = resources.getString(R.string.count_more, steps.size - 3)
            }

            steps.forEachIndexed { index, step ->
                if (index < 3) {
                    val view =
                        LayoutInflater.from(this).inflate(R.layout.layout_flow_welcome_step_item, null)
                    view.findViewById<TextView>(R.id.tv_title).text = step.name
                    //点样式适配
                    val dotImage = view.findViewById<ImageView>(R.id.iv_dot)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (UiUtils.isDarkMode(this)) {
                            dotImage.setImageResource(R.drawable.bg_flow_welcome_list_dot_dark)
                        } else {
                            dotImage.setImageResource(R.drawable.bg_flow_welcome_list_dot)
                        }
                    } else {
                        dotImage.setImageResource(R.drawable.bg_flow_welcome_list_dot)
                    }
                    stepsLayout.addView(view)
                }
            }
        }
    }

    /**
     * An empty result closes the screen without opening the chat.
     */
    override fun showEmpty() {
        finish()
    }

    /**
     * Only logs the error; the screen stays open with whatever was already shown.
     */
    override fun showError(code: Int, message: String) {
        Log.e("WorkflowFragment", "onBinderLoadError: code=$code, message=$message")
    }

    override fun showFlow(workflow: WorkflowFolder) {
        //群组信息
        val binderVO = Binder2()
        binderVO.objectId = userBinder.boardId

        CoverHelper.showEntityCover(coverView, binderVO)
        titleView.text = binderVO.name

        //created info
        CoverHelper.showUserCover(avatarView, binderVO.owner, false)
        nameView.text = UserNameUtil.getGroupDisplayName(binderVO.owner)
        userTitleView.text = SessionUtils.getDisplayLabel(binderVO.owner)

        //欢迎语
        if (TextUtils.isEmpty(binderVO.lastWorkflow?.welcomeMsg)) {
            welcomeMsgView.text = getString(R.string.default_flow_welcome_msg)
        } else {
            welcomeMsgView.text = binderVO.lastWorkflow?.welcomeMsg ?: ""
        }

        //step
        renderSteps(workflow)
    }
}
