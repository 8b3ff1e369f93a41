/*
 * Shows one binder member with avatar, name, label and a pending badge, and lets the user resend
 * that member's invitation. onCreate unwraps the binder and member from arguments and gives the
 * binder to a new presenter. onViewCreated binds views, fills them, and only then attaches the
 * presenter. A resend click disables the button until the presenter reports back: an error
 * re-enables it, while success shows a snackbar and leaves it disabled.
 */
package conversation

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.binder.model.BoardUser
import core.AppContext
import app.deeplink.SessionUtils
import app.util.SnackbarUtil
import app.util.UserNameUtil
import com.belrazo.binder.ui.base.PresenterFragment
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverHelper
import com.belrazo.mepsdk.widget.MXCoverView
import org.parceler.Parcels

class ResendInvitationFragment : PresenterFragment<ResendInvitationPresenterApi>(), ResendInvitationView {

    private val tag = "MEP"

    private lateinit var rootLayout: View
    private lateinit var toolbar: Toolbar
    private lateinit var coverView: MXCoverView
    private lateinit var badgeView: ImageView
    private lateinit var nameView: TextView
    private lateinit var titleView: TextView
    private lateinit var resendButton : Button
    private lateinit var copyButton : Button
    /**
     * Null until onCreate unwraps the "BinderMemberVO" argument; every use checks it first.
     */
    private var member: BoardUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both entries go through Parceler: the wrapped value objects are unwrapped and converted
        // into the model types used by the presenter and views.
        val userBinderVO = arguments?.getParcelable<Parcelable>("UserBinderVO")
        val userBinder = Parcels.unwrap<UserBinderVO>(userBinderVO).toUserBinder()

        val memberVO = arguments?.getParcelable<Parcelable>("BinderMemberVO")
        member = Parcels.unwrap<BinderMemberVO>(memberVO).toBinderMember()

        presenter = ResendInvitationPresenter().apply {
            setData(userBinder)
        }
    }

    /**
     * Must run after onViewCreated has bound the lateinit views, or accessing them throws; with no
     * member it changes nothing.
     */
    private fun updateMemberInfo() {
        if (null != member) {
            // The badge is visible only for members SessionUtils treats as pending.
            val showBadge = SessionUtils.isPendingMember(member!!)
            badgeView.visibility = if (showBadge) View.VISIBLE else View.GONE
            nameView.text = UserNameUtil.getGroupName(member)
            // The current user sees the localized "You" string instead of a display label.
            var memberTitle = if (member!!.isMyself) AppContext.getString(R.string.You) else SessionUtils.getDisplayLabel(member!!)
            titleView.text = memberTitle
            CoverHelper.showUserCover(
                coverView,
                member!!,
                false
            )
        }
    }

    /**
     * The up arrow is only shown when onViewCreated enabled the options menu, and it behaves like
     * the system back action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            requireActivity().onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onResendClicked(view: View) {
        // Disabled before the request so repeated taps cannot send it twice; the presenter's
        // setResendEnabled is the only call that turns it back on.
        resendButton.isEnabled = false
        member?.let {
            presenter.resendInvitation(it)
        }
    }

    private fun onCopyClicked(view: View) {
        copyButton.isEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootLayout = view.findViewById(R.id.root_layout)
        view.findViewById<Toolbar>(R.id.toolbar).also {
            toolbar = it
        }
        // The toolbar becomes the action bar only when hosted by an AppCompatActivity; otherwise
        // there is no up arrow and no options menu.
        val hasActionBar = activity is AppCompatActivity
        if (hasActionBar) {
            val actionBar = activity as AppCompatActivity
            actionBar.setSupportActionBar(toolbar)
            val ab = actionBar.supportActionBar
            ab?.let { ab ->
                ab.setDisplayHomeAsUpEnabled(true)
                setHasOptionsMenu(true)
            }
        }
        coverView = view.findViewById(R.id.conversation_member_avatar)
        badgeView = view.findViewById(R.id.conversation_member_badge)
        nameView = view.findViewById(R.id.conversation_member_name)
        titleView = view.findViewById(R.id.conversation_member_title)
        resendButton = view.findViewById<Button>(R.id.btn_resend_invitation).apply {
            setOnClickListener { onResendClicked(it) }
        }
        copyButton = view.findViewById<Button>(R.id.btn_copy_link).apply {
            setOnClickListener { onCopyClicked(it) }
        }

        // Fills the views before attaching the presenter, which starts fetching the binder
        // summary.
        updateMemberInfo()

        presenter.attachView(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_resend_invitation, container, false)
    }

    override fun showInvitationResent() {
        SnackbarUtil.showSnackbar(rootLayout, AppContext.getString(R.string.Invitation_resent), 0)
    }

    override fun setResendEnabled() {
        resendButton.isEnabled = true
    }
}
