/*
 * Shows a landing card for joining through a shared link or QR code, either a member's card or an
 * "invalid" card, and passes the user's taps to a presenter. newInstance writes the arguments, and
 * onCreate reads them back and builds the presenter. onViewCreated binds the views and only then
 * attaches the fragment, so the presenter's callbacks (showMemberCard, showInvalidCard, openBinder
 * and the rest) run against bound views. Back presses are intercepted by a leave-confirmation
 * dialog. Confirming sets a flag and replays the back press, which then passes through.
 */
package app.businesscard

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import app.binder.model.GroupMember
import config.AppConfig
import core.AppContext
import app.deeplink.PoweredByLogoHelper
import app.settings.AppSettings
import app.util.UserAvatarUtil
import util.UserNames
import com.bumptech.glide.Glide
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.common.CommonDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepsdk.widget.MXCompoundedLogoView
import com.belrazo.mepwl.R
import com.belrazo.mepwl.integration.MoxoSchemeActivity
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log

/**
 * Serves as the presenter's view and as the host activity's back-press interceptor, so both the
 * presenter and the activity call into this fragment.
 */
class BusinessCardFragment : BaseFragment(), BaseActivity2.BackPressInterceptor, BusinessCardView {

    /**
     * Stays unset when the domain argument is empty, because onCreate returns before creating it.
     * The isInitialized checks in onDestroy and onDestroyView exist for that case.
     */
    private lateinit var presenter: BusinessCardPresenter
    private lateinit var cardGroup: View
    private lateinit var invalidCardGroup: View
    private var logoView: MXCompoundedLogoView? = null
    private lateinit var avatarView: ImageView
    private lateinit var nameView: TextView
    private lateinit var titleView: TextView
    private lateinit var textView: TextView
    private lateinit var subtextView: TextView
    private lateinit var loginLinkView: TextView
    private lateinit var connectButton: Button
    private var qrToken: String? = null
    private var isQrCode: Boolean = false
    private var domain: String? = null
    /**
     * Starts false. Once the leave dialog is confirmed it stays true, and after that
     * handleBackPress no longer consumes back presses.
     */
    private var leaveConfirmed: Boolean = false

    companion object {
        @JvmField
        val TAG: String = BusinessCardFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(domain: String, qrToken: String?, member: GroupMember?, isQrCode: Boolean): BusinessCardFragment {
            val fragment = BusinessCardFragment()
            val args = Bundle()
            args.putString("domain", domain)
            args.putString("qr_token", qrToken)
            if (member != null) {
                args.putString("object_id", member.objectId)
                args.putString("item_id", member.id)
            }
            args.putBoolean("is_qr_code", isQrCode)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        qrToken = arguments?.getString("qr_token")
        isQrCode = arguments?.getBoolean("is_qr_code", false) ?: false
        domain = arguments?.getString("domain")
        val objectId = arguments?.getString("object_id")
        val itemId = arguments?.getString("item_id")
        // A member is rebuilt only when both strings are non-empty. If only one of them was
        // stored, the presenter receives a null member.
        val member = if (TextUtils.isEmpty(objectId) || TextUtils.isEmpty(itemId)) null else GroupMember(objectId!!, itemId!!)
        // An empty or missing domain leaves the page right away, and the presenter is never
        // created. Every later use of the presenter depends on this early return.
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "Illegal arguments, exit this page!")
            getHostActivity()?.onBackPressed()
            return
        }
        presenter = ChatJoinPresenter(domain!!, qrToken, member)
        // The presenter is given null data here, before any view is attached.
        presenter.setData(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_business_card, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This guard keeps cleanup from touching an uninitialized lateinit presenter when onCreate
        // exited early.
        if (::presenter.isInitialized) {
            presenter.cleanup()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is only detached here. It is cleaned up in onDestroy, so it can outlive a
        // destroyed view hierarchy.
        if (::presenter.isInitialized) {
            presenter.detachView()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The domain check repeats the one in onCreate. If onCreate returned early, the presenter
        // is uninitialized, and attachView below would throw.
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "Illegal arguments, exit this page!")
            getHostActivity()?.onBackPressed()
            return
        }
        val toolbar: Toolbar = view.findViewById(R.id.business_card_toolbar)
        toolbar.setNavigationOnClickListener { view1: View -> onToolbarNavigate(view1) }
        cardGroup = view.findViewById(R.id.business_card_group)
        invalidCardGroup = view.findViewById(R.id.business_card_invalid_group)
        logoView = view.findViewById(R.id.business_card_logo)
        avatarView = view.findViewById(R.id.business_card_avatar)
        nameView = view.findViewById(R.id.business_card_name)
        titleView = view.findViewById(R.id.business_card_title)
        textView = view.findViewById(R.id.business_card_text)
        subtextView = view.findViewById(R.id.business_card_subtext)
        loginLinkView = view.findViewById(R.id.business_card_login_link)
        connectButton = view.findViewById(R.id.business_card_connect)
        connectButton.setOnClickListener { view1: View -> onConnectClick(view1) }
        val watermarkView: ImageView = view.findViewById(R.id.business_card_watermark)
        // The powered-by logo is loaded for this page's domain. The next statement may still hide
        // it, depending on app config.
        PoweredByLogoHelper.loadPoweredByLogoForDomain(watermarkView, requireActivity(), domain)
        watermarkView.setOnClickListener { view1: View -> onWatermarkClick(view1) }

        // Hide the powered by logo if needed
        watermarkView.visibility = if (AppConfig.getInstance().isPoweredByLogoHidden()) View.GONE else View.VISIBLE
        // Attaching is the last step because the presenter may immediately call showMemberCard or
        // showInvalidCard, and those need every view field above to be assigned.
        presenter.attachView(this)
    }

    private fun onToolbarNavigate(view: View?) {
        getHostActivity()?.onBackPressed()
    }

    private fun onConnectClick(view: View?) {
        presenter.onConnectClicked()
    }

    private fun onWatermarkClick(view: View?) {
        PoweredByLogoHelper.openPoweredByLink(getHostActivity(), true)
    }

    /**
     * Switches to the valid-card group and fills it from the member, the token, and the
     * presenter's group info.
     */
    override fun showMemberCard(member: GroupMember, token: String) {
        invalidCardGroup.visibility = View.GONE
        cardGroup.visibility = View.VISIBLE
        // The avatar source is picked in order: the member's avatar URI for this token, then an
        // initials URI, then the bundled default drawable. A URI that fails to load also falls
        // back to the default.
        var avatarUri: Uri? = UserAvatarUtil.getGroupMemberAvatarUri(member, token)
        if (avatarUri == null) {
            avatarUri = UserAvatarUtil.getInitialsUri(member)
        }
        if (avatarUri == null) {
            Glide.with(this)
                .load(R.drawable.user_default_avatar)
                .into(avatarView)
        } else {
            Glide.with(this)
                .load(avatarUri)
                .error(R.drawable.user_default_avatar)
                .into(avatarView)
        }
        val name = UserNames.getNameOrDefault(member)
        nameView.text = name
        val title = member.getTitle()
        titleView.text = title
        // The title line is collapsed when the member has no title, so no empty gap is left.
        titleView.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
        val group2 = presenter.getMemberInfo()
        val isOnlineBilling = group2.isOnlineBilling
        val standaloneApp = AppSettings.isStandaloneApp()
        // Falls back to the base domain when this fragment's domain is empty.
        val domain2 = if (TextUtils.isEmpty(domain)) MepClientInternal.getBaseDomain2() else domain!!
        logoView!!.configure(Gravity.CENTER, isOnlineBilling, standaloneApp, domain2)
        // Without an org brand name, the text names the member and the group name ("on the ...
        // Portal"). With a brand name, it uses the brand instead.
        if (TextUtils.isEmpty(group2.orgBrandName)) {
            textView.text = getString(R.string.Join_x_on_the_y_Portal, name, group2.name)
        } else {
            textView.text = getString(R.string.Join_x_on_y, name, group2.orgBrandName)
        }
        subtextView.visibility = View.GONE
        // An existing account gets a plain Connect button, unless the presenter hides it, and no
        // login link. Without an account, the button offers account creation and the login link is
        // shown.
        if (presenter.hasAccount()) {
            if (presenter.shouldHideConnect()) {
                connectButton.visibility = View.GONE
            } else {
                connectButton.setText(R.string.Connect)
                connectButton.visibility = View.VISIBLE
            }
            loginLinkView.visibility = View.GONE
        } else {
            connectButton.setText(R.string.Create_Account_to_Connect)
            connectButton.visibility = View.VISIBLE
            loginLinkView.visibility = View.VISIBLE
            showLoginLink(R.string.Log_in_to_connect)
        }
        val context: Context? = context
        // Card elevation is raised only on API 29 and above in dark mode. Otherwise the layout's
        // elevation is left unchanged.
        if (Build.VERSION.SDK_INT >= 29 && context != null && UiUtils.isDarkMode(context)) {
            // Set the elevation if display in the dark mode.
            cardGroup.elevation = 12f
        }
    }

    /**
     * Builds "<already have an account> <action>" with only the action part clickable. The label
     * is passed in so the valid and invalid cards can use different wording.
     */
    private fun showLoginLink(@StringRes actionLabelResId: Int) {
        val text = resources.getString(R.string.Already_have_an_account) + " " + resources.getString(actionLabelResId)
        val spannable = SpannableString(text)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // A standalone app with direct login enabled opens the domain through the scheme
                // activity, carrying the QR token but no object or item. Any other setup goes to
                // onboarding.
                if (AppSettings.isStandaloneApp() && AppSettings.isDirectLoginEnabled()) {
                    MoxoSchemeActivity.openBinder(domain!!, null, null, qrToken, false)
                } else {
                    openOnBoarding()
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                // The link takes the theme's colorPrimary from the login view itself, plus an
                // underline.
                ds.color = MaterialColors.getColor(loginLinkView, com.google.android.material.R.attr.colorPrimary)
                ds.isUnderlineText = true
            }
        }
        // The "+ 1" skips the space added between the two strings. For example, with a
        // 25-character prefix and a 6-character action, the span covers indices 26 to 32, which is
        // only the action text.
        val start = resources.getString(R.string.Already_have_an_account).length + 1
        spannable.setSpan(clickable, start, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        loginLinkView.text = spannable
        loginLinkView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun openOnBoarding() {
        // Nothing is launched when the fragment has no host activity.
        val activity = getHostActivity() ?: return
        val intent = OnBoardingActivity.createSimpleLoginIntent(activity, domain, null, null, true)
        // An app link made from the QR token is added only when a token exists, so onboarding can
        // continue to it after login.
        if(!TextUtils.isEmpty(qrToken)) {
            intent.putExtra("app_link", AppSettings.toAppLink(qrToken!!))
        }
        requireActivity().startActivity(intent)
    }

    override fun openBinder(binderId: String) {
        MepClient.openChat(binderId, 0, null)
        // The host activity is finished after opening the chat, so back does not return to this
        // card.
        getHostActivity()?.finish()
    }

    override fun handleBackPress(): Boolean {
        // Returning false lets the activity handle back normally. Returning true consumes the
        // press and shows the confirmation dialog instead.
        if (leaveConfirmed) {
            return false
        }
        showLeaveDialog()
        return true
    }

    private fun showLeaveDialog() {
        val activity: Activity? = getHostActivity()
        if (activity == null) {
            return
        }
        val builder = CommonDialog.AlertDialogBuilder(activity)
        builder.setTitle(R.string.Leave_This_Page)
            .setMessage(R.string.This_page_may_not_be_recovered_if_you_leave_now)
            .setPositiveButton(R.string.Leave, this, AppContext.getColor(R.color.mxColorDanger))
            .setNegativeButton(R.string.Cancel)
        // The "dlg_leave" tag is how onClickPositive recognizes this dialog. The fragment itself
        // is passed as the positive-button listener.
        super.showDialog(builder.create(), "dlg_leave")
    }

    override fun openMoxoScheme(domain: String, objectId: String?, itemId: String?, qrToken: String?, isQrCode: Boolean) {
        MoxoSchemeActivity.openBinder(domain, objectId, itemId, qrToken, isQrCode)
        // As in openBinder, this page is closed once the scheme activity has been started.
        getHostActivity()?.finish()
    }

    override fun showResultDialog(resultCode: Int) {
        val activity: Activity? = getHostActivity()
        if (activity == null) {
            return
        }
        if (resultCode == 200) {
            UiUtils.showNoConnectionAlert(activity, null)
        } else {
            UiUtils.showSomethingWentWrongAlert(activity, null)
        }
    }

    override fun onClickPositive(dialog: CommonDialog) {
        super.onClickPositive(dialog)
        // The flag is set before back is replayed, so handleBackPress returns false and the page
        // actually closes instead of showing the dialog again.
        if ("dlg_leave" == dialog.tag) {
            leaveConfirmed = true
            getHostActivity()?.onBackPressed()
        }
    }

    override fun startOnBoarding(domain: String, email: String?) {
        val activity: Activity? = getHostActivity()
        // If the host activity is gone, the null-safe call means nothing is started.
        activity?.startActivity(OnBoardingActivity.createSignupIntent(activity, domain, email, false))
    }

    /**
     * Mirrors showMemberCard for an unrecognized link or QR code. It reuses the same logo setup
     * and login link, with wording chosen by isQrCode.
     */
    override fun showInvalidCard() {
        cardGroup.visibility = View.GONE
        invalidCardGroup.visibility = View.VISIBLE
        val group2 = presenter.getMemberInfo()
        val isOnlineBilling = group2.isOnlineBilling
        val standaloneApp = AppSettings.isStandaloneApp()
        val domain2 = if (TextUtils.isEmpty(domain)) MepClientInternal.getBaseDomain2() else domain!!
        logoView!!.configure(Gravity.CENTER, isOnlineBilling, standaloneApp, domain2)
        if (isQrCode) {
            textView.setText(R.string.Invalid_QR_Code)
            subtextView.setText(R.string.We_were_unable_to_recognize_the_QR_code)
        } else {
            textView.setText(R.string.Invalid_Link)
            subtextView.setText(R.string.We_were_unable_to_recognize_the_link)
        }
        // On the invalid card, the button always offers account creation, and the login link uses
        // the plain "Log in" label.
        connectButton.setText(R.string.Create_Account)
        connectButton.visibility = View.VISIBLE
        loginLinkView.visibility = View.VISIBLE
        showLoginLink(R.string.Log_in)
        val context: Context? = context
        if (Build.VERSION.SDK_INT >= 29 && context != null && UiUtils.isDarkMode(context)) {
            // Set the elevation if display in the dark mode.
            invalidCardGroup.elevation = 12f
        }
    }

}
