/*
 * Shows a cover screen for a flow: the branding logo, the current user's name, label and avatar,
 * the flow name and description from a shared CreateFlowViewModel, today's date, and up to three
 * of the flow's steps. The view model is scoped to the activity, so it carries whatever
 * description, flowName and binder the surrounding screens stored there. The logo comes either
 * straight from a stored file path or later from a download callback, with a text bitmap of the
 * group name as the fallback on error. Member avatars also fill in later, through the callback
 * passed to getAllUserList.
 */
package app.flow

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.board.SessionManager
import app.branding.BrandingManager
import app.callback.BrandingSettingsImpl
import app.callback.Callback
import app.callback.ProfileInteractorImpl
import config.AppConfig
import app.deeplink.SessionUtils
import app.util.ImageUtils
import app.util.UserNameUtil
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

class FlowCoverFragment : BaseFragment() {

    /**
     * All of these are assigned in onViewCreated, so touching any of them before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var logo: ImageView
    private lateinit var cover: MXCoverView
    private lateinit var nameText: TextView
    private lateinit var titleText: TextView
    private lateinit var timeTv: TextView
    private lateinit var binderTitle: TextView
    private lateinit var avatarView: MXCoverView
    private lateinit var welcomeMsg: TextView
    private lateinit var userAvatarListView: MXCoverView
    private lateinit var stepCountTv: TextView
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated root is kept in the base class's mRootView as well as returned.
        mRootView = inflater.inflate(R.layout.fragment_flow_cover, container, false)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keyed to requireActivity(), so this fragment shares one view model instance with the
        // other fragments of the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)

        logo = view.findViewById(R.id.logo)
        // Must follow the logo lookup, because setLogo writes to logo, either right away or from a
        // later download callback.
        showColoredRectLogo()

        nameText = view.findViewById(R.id.tv_name)
        titleText = view.findViewById(R.id.tv_title)
        avatarView = view.findViewById(R.id.cv_user_avatar)
        welcomeMsg = view.findViewById(R.id.tv_welcome_msg)
        // A null or empty description falls back to the default welcome string.
        if (!TextUtils.isEmpty(viewModel.description)) {
            welcomeMsg.text = viewModel.description
        } else {
            welcomeMsg.text = getString(R.string.default_flow_welcome_msg)
        }
        val currentUser = ProfileInteractorImpl.getInstance().currentUser
        nameText.text = UserNameUtil.getNameOrEmail(currentUser)
        val title = SessionUtils.getDisplayLabel(currentUser)
        // GONE rather than INVISIBLE, so an empty label leaves no blank row under the name.
        if (!TextUtils.isEmpty(title)) {
            titleText.visibility = View.VISIBLE
            titleText.text = title
        } else {
            titleText.visibility = View.GONE
        }
        CoverHelper.showUserCover(avatarView, currentUser, false)

        cover = view.findViewById(R.id.cover)
        binderTitle = view.findViewById(R.id.tv_flow_title)
        binderTitle.text = viewModel.flowName
        timeTv = view.findViewById(R.id.tv_time)
        // Uses the current clock time, so the date shown is the day the screen opens, with year
        // and abbreviated names.
        val timeStr = DateUtils.formatDateTime(
            context,
            System.currentTimeMillis(),
            DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL
        )
        timeTv.text = timeStr

        userAvatarListView = view.findViewById(R.id.action_items_cover)
        stepCountTv = view.findViewById(R.id.tv_step_count)
        moreCountTv = view.findViewById(R.id.tv_more_count)
        stepsLayout = view.findViewById(R.id.layout_steps)

        // With no binder, the cover image and the step list keep whatever the layout defines.
        viewModel.binder?.let {
            CoverHelper.showBinderAvatar(cover, it)
            bindSteps(it)
        }

        viewModel.getAllUserList(object : Callback<List<UserBase>> {
            override fun onCompleted(userList: List<UserBase>?) {
                CoverHelper.showThreeUsers(userAvatarListView, userList!!)
            }

            override fun onError(errorCode: Int, errorMsg: String) {

            }
        })
    }

    /**
     * Renders the group's display name into a bitmap in the current branding color; used only when
     * the logo download reports an error.
     */
    private fun generateGroupLogo() {
        val sessionInfo = SessionManager.getInstance().sessionInfo
        val group = sessionInfo.group
        val groupName = group.displayName
        val color = BrandingManager.getInstance().newBrandingColor
        val bitmap = ImageUtils.createTextBitmap(groupName, color)
        setLogo(bitmap)
    }

    private fun showColoredRectLogo() {
        Log.d(TAG, "showColoredRectLogo: ")
        val coloredRectMainLogo = AppConfig.getInstance().primaryLink
        // An empty primaryLink means no local file path is stored, so the logo has to be fetched
        // first.
        if (TextUtils.isEmpty(coloredRectMainLogo)) {
            // No local logo yet: download it, falling back to a generated group logo on failure
            BrandingSettingsImpl().loadMainColorRectangleLogo(object : EntityBase.PropertyListener {
                override fun onProgress(forId: String, cur: Long, total: Long) {}
                override fun onCompleted(forId: String, path: String?) {
                    // A completed download with a null path leaves the logo view unchanged.
                    if (path != null) {
                        val bitmap = BitmapFactory.decodeFile(path)
                        setLogo(bitmap)
                    }
                }

                override fun onError(forId: String, errorStatus: Int, errorMessage: String?) {
                    Log.e(
                        TAG,
                        "downloadColoredRectMainLogo errorCode=$errorStatus,errorMessage=$errorMessage"
                    )
                    generateGroupLogo()
                }
            })
        } else {
            val bitmap = BitmapFactory.decodeFile(coloredRectMainLogo)
            setLogo(bitmap)
        }
    }

    private fun setLogo(bitmap: Bitmap) {
        logo.setImageBitmap(bitmap)
    }

    /**
     * Resets the step area to its hidden defaults before filling it, so calling this again does
     * not stack duplicate rows. Example: with five steps, the count reads five, the "more" label
     * shows 2, and rows are added for the three lowest orderNumber values, labelled 1, 2 and 3.
     */
    private fun bindSteps(binder: UserBinder) {
        stepsLayout.removeAllViews()
        // INVISIBLE keeps the label's space in the layout even when there are three or fewer
        // steps.
        moreCountTv.visibility = View.INVISIBLE
        stepCountTv.visibility = View.GONE
        binder.workflow?.let {
            // Sorting by orderNumber makes the display order independent of the order the list is
            // stored in.
            val steps = it.steps.sortedBy { step -> step.orderNumber }
            if (steps.isEmpty()) {
                stepCountTv.visibility = View.GONE
            } else {
                stepCountTv.visibility = View.VISIBLE
                stepCountTv.text =
                    resources.getQuantityString(R.plurals.flow_steps_count, steps.size, steps.size)
                if (steps.size > 3) {
                    moreCountTv.visibility = View.VISIBLE
                    moreCountTv.text = resources.getString(R.string.count_more, steps.size - 3)
                }

                for ((i, step) in steps.withIndex()) {
                    if (i >= 3) {
                        break;
                    }
                    val stepItem = LayoutInflater.from(requireContext()).inflate(R.layout.layout_flow_cover_step_item, null)
                    val stepNameTv = stepItem.findViewById<TextView>(R.id.tv_title)
                    stepNameTv.text = step.name
                    val indexTv = stepItem.findViewById<TextView>(R.id.tv_index)
                    val dotIv = stepItem.findViewById<ImageView>(R.id.iv_dot)
                    // Parallel steps have no sequence, so each row shows a dot in place of a
                    // number.
                    if (it.isProcessInParallel) {
                        indexTv.visibility = View.GONE
                        dotIv.visibility = View.VISIBLE
                    } else {
                        indexTv.visibility = View.VISIBLE
                        dotIv.visibility = View.GONE
                        // The index i starts at zero, so i + 1 gives a one-based label.
                        indexTv.text = String.format("%d", i + 1)
                    }
                    stepsLayout.addView(stepItem)
                }
            }
        }
    }

    companion object {
        /**
         * Tag for this class's debug and error log lines.
         */
        private const val TAG = "FlowCoverFragment"
    }
}
