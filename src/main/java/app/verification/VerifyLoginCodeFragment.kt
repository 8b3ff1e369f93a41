/*
 * Drives the verification-code step of sign-in: it shows where a code was sent, collects the code,
 * and runs the resulting login or add-account request through to the next screen. It registers
 * observers for six LiveData results on two activity-scoped view models in onCreate, and each
 * handler moves the flow one step forward. A completed code check leads to an optional
 * trust-device dialog and then to submitVerification. That step logs in afresh or adds an account,
 * depending on MepClient.isLinked(). Either path ends in continueLogin and then finishLoginFlow,
 * which queues any pending link and closes the host activity.
 */
package app.verification

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepsdk.account.LoadingActivity
import com.belrazo.mepsdk.account.MultiAccountViewModel
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity
import com.belrazo.mepsdk.internal.landing.MainActivity
import com.belrazo.mepsdk.meeting.JoinMeetingData
import com.belrazo.mepsdk.waiting.WaitingRoomActivity
import com.belrazo.mepsdk.widget.MXVerifyCodeView
import com.belrazo.mepwl.R
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity
import com.belrazo.mepwl.login.AddAccountActivity
import com.belrazo.mepwl.login.LoginViewModel
import com.belrazo.mepwl.login.LoginViewModelFactory
import com.belrazo.mepwl.meet.HandleJoinMeetActivity
import com.belrazo.util.Log

import app.binder.model.AccountEntity
import app.binder.model.Group2
import app.account.AccountState
import app.util.ActivityTask
import app.util.AppManager
import app.util.SharedPrefsUtils
import app.util.TaskQueue
import app.meet.joinmeeting.MeetingLinkUtils
import resource.Resource
import biometric.BiometricPromptHelper
import navigation.AppNavigator
import config.AppConfig
import core.AppContext

/**
 * Reads domain, user_id, displayed_email, displayed_phone_number, email, phone, pass,
 * login_by_biometric and the link extras from its arguments, so it must be built through create()
 * or otherwise given a bundle, or requireArguments() throws in onCreate.
 */
class VerifyLoginCodeFragment : BaseFragment() {

    private lateinit var verifyCodeView: MXVerifyCodeView
    private lateinit var confirmedView: View
    private lateinit var sendCodeView: TextView
    private lateinit var errorTextView: TextView
    private lateinit var countBackwardsView: TextView
    private lateinit var sentView: TextView
    /**
     * The one pending countdown tick posted to mainHandler, or null when no countdown runs;
     * ResendCountdown reposts this same field each second.
     */
    private var countdownTask: Runnable? = null
    /**
     * True only when a display email is present and no display phone number is, and it picks both
     * the subtitle contact and the "email" versus "sms" verify type.
     */
    private var emailOnly = false

    private lateinit var biometricPromptHelper: BiometricPromptHelper

    private var domain: String? = null
    private var userId: String? = null
    /**
     * Main-thread handler, so every countdown tick touches views on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Scoped to the host activity, so other fragments of the same activity can reach the same
     * instance and its LiveData state.
     */
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(requireActivity(), LoginViewModelFactory())[LoginViewModel::class.java]
    }

    private val accountViewModel: MultiAccountViewModel by lazy {
        ViewModelProvider(requireActivity())[MultiAccountViewModel::class.java]
    }

    /**
     * Set by submitVerification before a request is sent and read later by continueLogin and
     * finishLoginFlow: true means a fresh login (no linked client), false means adding an account
     * to a linked client.
     */
    private var needsLogin = false
    /**
     * Trust settings from the last resolved domain; null until resolveDomain completes or after it
     * fails, which makes showVerifySuccess ask about trusting the device.
     */
    private var trustedDeviceInfo: Group2? = null

    /**
     * Observers use the fragment itself as lifecycle owner, so they stay registered for the
     * fragment's whole life rather than one view's life, and results can arrive after
     * onDestroyView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().let {
            domain = it.getString("domain")
            userId = it.getString("user_id")
        }

        biometricPromptHelper = BiometricPromptHelper(requireActivity())

        loginViewModel.domainState.observe(this, ::onTrustStateChanged)
        loginViewModel.verificationRequestState.observe(this, ::onCodeSentResult)
        loginViewModel.verifyCodeState.observe(this, ::onVerifyResult)
        loginViewModel.loginState.observe(this, ::onSendCodeResult)
        accountViewModel.addAccountResult.observe(this, ::onTrustCheckResult)
        accountViewModel.switchResult.observe(this, ::onLoginResult)
    }

    /**
     * Drops any queued countdown tick so the runnable does not update views of a destroyed layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        countdownTask?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * Resolves the domain on every start, so returning to the fragment refreshes trustedDeviceInfo
     * through onTrustStateChanged.
     */
    override fun onStart() {
        super.onStart()

        loginViewModel.resolveDomain(domain)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(::onBackClicked)
        val subtitleView = view.findViewById<TextView>(R.id.tv_verify_verification_code_subtitle)

        verifyCodeView = view.findViewById(R.id.verify_code_view)
        confirmedView = view.findViewById(R.id.tv_verify_verification_code_confirmed)
        sendCodeView = view.findViewById(R.id.tv_verify_verification_code_send)
        errorTextView = view.findViewById(R.id.tv_verify_verification_code_error)
        countBackwardsView = view.findViewById(R.id.tv_verify_verification_code_count_backwards)
        sentView = view.findViewById(R.id.tv_verify_verification_code_sent)
        verifyCodeView.setOnChildFocusChangeListener(::onCodeFocusChanged)

        val email = requireArguments().getString("displayed_email")
        val phoneNumber = requireArguments().getString("displayed_phone_number")
        emailOnly = !email.isNullOrEmpty() && phoneNumber.isNullOrEmpty()
        verifyCodeView.setOnCodeChangeListener { oldContent, newContent ->
            onCodeChanged(email, phoneNumber, oldContent, newContent)
        }
        sendCodeView.setOnClickListener { onResendClicked(email, phoneNumber, it) }

        subtitleView.text = AppContext.getString(
            R.string.For_your_security_we_just_sent_a_verification_code_to,
            if (emailOnly) email else phoneNumber,
        )
        // Clears any earlier input, then starts the resend countdown, so the resend link stays
        // hidden for the first RESEND_DELAY_SECONDS.
        verifyCodeView.isFocusable = true
        resetInputState()
        startResendCountdown()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_verify_login_verification_code, container, false)

    /**
     * Cancels the tick, hides the countdown text and shows an enabled resend link; it runs when
     * the countdown reaches zero and when a resend request fails.
     */
    fun stopCountdown() {
        countdownTask?.let { mainHandler.removeCallbacks(it) }
        countdownTask = null
        countBackwardsView.visibility = View.GONE
        sendCodeView.visibility = View.VISIBLE
        sendCodeView.isEnabled = true
    }

    /**
     * Removes any earlier tick first so two countdowns never run together, then posts a fresh
     * ResendCountdown at once so the first value shows without waiting a second.
     */
    private fun startResendCountdown() {
        countdownTask?.let { mainHandler.removeCallbacks(it) }
        sendCodeView.visibility = View.GONE
        sendCodeView.isEnabled = false
        countBackwardsView.visibility = View.VISIBLE
        countdownTask = ResendCountdown()
        mainHandler.post(countdownTask!!)
    }

    /**
     * Shows the incorrect-code message under the input and marks the input as in error while
     * keeping it editable.
     */
    private fun showIncorrectCodeError() {
        errorTextView.setText(R.string.Incorrect_verification_code_Please_try_again)
        errorTextView.visibility = View.VISIBLE
        setInputError()
    }

    /**
     * Reads link extras from the arguments and queues at most one follow-up task, in priority
     * order: next_task_intent, then app_link, then meeting_link_bundle. Each task is held by
     * TaskQueue until its shouldRun accepts a MainActivity or DashboardActivity, so it runs on the
     * landing or dashboard screen rather than here.
     */
    private fun handleLinkAfterLogin2() {
        arguments?.run {
            val nextTaskIntent = getParcelable<Intent>("next_task_intent")
            val appLinkBundle = getBundle("app_link")
            val meetingLinkBundle = getBundle("meeting_link_bundle")
            Log.d(TAG,"handleLinkAfterLogin(), nextTaskIntent=$nextTaskIntent, appLinkBundle=$appLinkBundle, meetingLinkBundle=$meetingLinkBundle")
            if (nextTaskIntent != null) {
                TaskQueue.getInstance().enqueue(object : ActivityTask() {
                    override fun shouldRun(activity: Activity?): Boolean {
                        return activity is MainActivity || activity is DashboardActivity
                    }

                    override fun run(activity: Activity?) {
                        activity?.startActivity(nextTaskIntent)
                    }

                })
            } else {
                // Reached only when there is no next_task_intent; a meeting link is used only if
                // there is no app link either.
                if (appLinkBundle != null) {
                    TaskQueue.getInstance().enqueue(object : ActivityTask() {
                        override fun shouldRun(activity: Activity): Boolean {
                            return activity is MainActivity || activity is DashboardActivity
                        }

                        override fun run(activity: Activity) {
                            AppConfig.openBundleLink(appLinkBundle)
                        }
                    })
                } else if (meetingLinkBundle != null) {
                    // Copies the meeting bundle so the queued task holds its own Bundle object,
                    // not the arguments entry.
                    val data = Bundle()
                    data.putAll(meetingLinkBundle)
                    TaskQueue.getInstance().enqueue(object : ActivityTask() {
                        override fun shouldRun(activity: Activity): Boolean {
                            return activity is MainActivity || activity is DashboardActivity
                        }

                        override fun run(activity: Activity) {
                            // MeetingLinkUtils picks the outcome and calls one of three callbacks:
                            // join data opens the waiting room, a ready binder opens the pre-join
                            // screen, and a bare meeting URI is handed to HandleJoinMeetActivity.
                            MeetingLinkUtils.handleMeetingLink(activity, data, object : MeetingLinkUtils.MeetingLinkHandler {
                                override fun onJoinData(context: Context?, data: JoinMeetingData?, binder: UserBinder?) {
                                    WaitingRoomActivity.start(context!!, data!!, binder!!)
                                }
                                override fun onBinderReady(context: Context?, domain: String?, uri: Uri?, binder: UserBinder?) {
                                    PreJoinMeetingActivity.startWithBinder(context, domain, uri, binder)
                                }

                                override fun onMeetingUri(context: Context?, meetUri: Uri, fromExternalLink: Boolean, needsEncoding: Boolean) {
                                    HandleJoinMeetActivity.startWithOptions(context, meetUri, fromExternalLink, needsEncoding)
                                }
                            })

                        }
                    })
                }
            }
        }
    }

    /**
     * Without a network, it shows a dialog whose OK button finishes the host activity, and nothing
     * is sent. Otherwise it records needsLogin before sending so the later result handlers know
     * which path ran.
     */
    private fun submitVerification(trustedDevice: Boolean, verificationCode: String) {
        if (!UiUtils.isNetworkConnected(requireContext())) {
            showErrorDialog(
                R.string.No_Internet_Connection,
                R.string.Please_try_again_once_you_have_a_network_connection,
                R.string.OK,
            )
            return
        }

        // A linked client adds an account through accountViewModel; an unlinked one logs in
        // through loginViewModel, and each result comes back through a different observer.
        if (MepClient.isLinked()) {
            needsLogin = false
            submitAccountCode(trustedDevice, verificationCode)
        } else {
            needsLogin = true
            submitLoginCode(trustedDevice, verificationCode)
        }
    }

    /**
     * For a fresh login, it queues any link and navigates with an empty Intent. When adding an
     * account during a live meeting, it only closes AddAccountActivity instances and queues no
     * link; otherwise it queues the link and opens LoadingActivity for the account, or shows the
     * main window when the account is null. In every case the host activity is finished last.
     */
    private fun finishLoginFlow(account: AccountEntity?) {
        if (needsLogin) {
            handleLinkAfterLogin2()
            AppNavigator.navigate(requireContext(), Intent())
        } else {
            if (LiveMeetManager.isMeetInProgress()) {
                AppManager.getInstance().finishActivitiesOf(AddAccountActivity::class.java)
            } else {
                handleLinkAfterLogin2()
                if (account != null) {
                    account.readGroupObject(null)
                    LoadingActivity.start(
                        requireContext(),
                        account,
                    )
                } else {
                    MepClientInternal.showMEPWindow(hostActivity ?: AppContext.getAppContext())
                }
            }
        }
        hostActivity?.finish()
    }

    /**
     * Handles the code check: REQUESTING shows progress, COMPLETED passes the result data, used as
     * the verification code, on to showVerifySuccess, FAILED maps the error code, and any other
     * status only hides progress.
     */
    @SuppressLint("StringFormatInvalid")
    private fun onVerifyResult(result: Resource<String>?) {
        result?.run {
            when (status) {
                Resource.Status.COMPLETED -> {
                    hideProgress()
                    showVerifySuccess(data)
                }
                Resource.Status.REQUESTING -> {
                    showProgress()
                }
                Resource.Status.FAILED -> {
                    hideProgress()
                    showVerifyFailure(code)
                }
                else -> hideProgress()
            }
        }
    }

    /**
     * Observes loginState, the result of submitLoginCode; a completed login goes to continueLogin
     * with no account, since the fresh-login path needs none.
     */
    @SuppressLint("StringFormatInvalid")
    private fun onSendCodeResult(result: Resource<*>?) {
        result?.run {
            when (status) {
                Resource.Status.COMPLETED -> {
                    hideProgress()
                    continueLogin(null)
                }
                Resource.Status.REQUESTING -> {
                    showProgress()
                }
                Resource.Status.FAILED -> {
                    hideProgress()
                    showSendCodeError(code)
                }
                else -> hideProgress()
            }
        }
    }

    /**
     * Observes addAccountResult from submitAccountCode. On completion, during a live meeting it
     * finishes at once and resets the result so a later observation does not replay it; otherwise
     * it switches to the new account, and that result arrives in onLoginResult.
     */
    @SuppressLint("StringFormatInvalid")
    private fun onTrustCheckResult(result: AccountState?) {
        result?.run {
            when (status) {
                Resource.Status.COMPLETED -> {
                    hideProgress()
                    if (LiveMeetManager.isMeetInProgress()) {
                        continueLogin(null)
                        accountViewModel.resetAddAccountResult()
                    } else {
                        val account = data
                        accountViewModel.switchAccount3(account, false)
                    }
                }
                Resource.Status.REQUESTING -> {
                    showProgress()
                }
                Resource.Status.FAILED -> {
                    hideProgress()
                    // Error code 1 is ignored here; any other code goes to the send-code error
                    // dialogs.
                    handleTrustError(code)
                }
                else -> hideProgress()
            }
        }
    }

    /**
     * Observes switchResult; on success the switched-to account goes to continueLogin. On failure
     * it closes this activity and any AddAccountActivity and shows no message.
     */
    private fun onLoginResult(result: Resource<AccountEntity?>?) {
        result?.run {
            when (status) {
                Resource.Status.COMPLETED -> {
                    hideProgress()
                    continueLogin(data)
                }
                Resource.Status.REQUESTING -> {
                    showProgress()
                }
                Resource.Status.FAILED -> {
                    hideProgress()
                    hostActivity?.finish()
                    AppManager.getInstance().finishActivitiesOf(AddAccountActivity::class.java)
                }
                else -> hideProgress()
            }
        }
    }

    /**
     * Any status other than COMPLETED, including REQUESTING, clears the trust info, so the trust
     * dialog is shown if a code is accepted before resolution finishes.
     */
    @SuppressLint("StringFormatInvalid")
    private fun onTrustStateChanged(result: Resource<Group2>?) {
        result?.run {
            if (status == Resource.Status.COMPLETED) {
                trustedDeviceInfo = data
            } else {
                trustedDeviceInfo = null
            }
        }
    }

    /**
     * Result of a resend request: success clears the input and restarts the countdown. Failure
     * shows an error dialog and stops the countdown so the resend link is available again.
     */
    @SuppressLint("StringFormatInvalid")
    private fun onCodeSentResult(result: Resource<*>?) {
        result?.run {
            when (status) {
                Resource.Status.COMPLETED -> {
                    hideProgress()
                    resetInputState()
                    startResendCountdown()
                }
                Resource.Status.REQUESTING -> {
                    showProgress()
                }
                Resource.Status.FAILED -> {
                    hideProgress()
                    showVerifyError(code)
                    // show send code button, hide error message if any, hide not received it message
                    resetInputState()
                    stopCountdown()
                }
                else -> hideProgress()
            }
        }
    }

    private fun onBackClicked(view: View) {
        hostActivity?.onBackPressed()
    }

    /**
     * Focus returning to a field in error clears the entered code and the error, so the user
     * starts over with an empty input.
     */
    private fun onCodeFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            // clear the error state when the input regains focus
            if (verifyCodeView.isErrorEnabled) {
                resetInputState()
            }
        }
    }

    /**
     * Any edit hides the error text. Once the length equals getmEtNumber() the code is sent for
     * checking, and both the input and the resend link are disabled until showVerifyFailure or
     * resetInputState enables them again.
     */
    private fun onCodeChanged(email: String?, phoneNumber: String?, oldContent: String?, newContent: String) {
        errorTextView.visibility = View.GONE
        if (newContent.length != verifyCodeView.getmEtNumber()) {
            verifyCodeView.isErrorEnabled = false
        } else {
            verifyCodeView.isEnabled = false
            sendCodeView.isEnabled = false
            loginViewModel.verifyLoginVerificationCode2(domain, userId, email, phoneNumber, emailOnly, newContent)
        }
    }

    /**
     * Sends the same contact data used for checking, and the result comes back through
     * onCodeSentResult.
     */
    private fun onResendClicked(email: String?, phoneNumber: String?, view: View) {
        loginViewModel.requestLoginVerificationCode2(domain, userId, email, phoneNumber, emailOnly)
    }

    private fun handleTrustError(errorCode: Int) {
        when (errorCode) {
            1 -> {
                // ignore this error.
            }
            else -> {
                showSendCodeError(errorCode)
            }
        }
    }

    /**
     * Builds a dialog that cannot be cancelled, so the positive button is the only way out, and
     * pressing it finishes the host activity.
     */
    private fun showErrorDialog(
        @StringRes title: Int,
        @StringRes content: Int,
        @StringRes yes: Int
    ) {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(yes, ::onErrorDialogDismiss)
            .setCancelable(false)
        dialogBuilder.show()
    }

    private fun onErrorDialogDismiss(dialog: DialogInterface, which: Int) {
        hostActivity?.finish()
    }

    /**
     * Code 3000 shows the no-connection dialog, 2070 a session-expired dialog with a Log In
     * button, and anything else a generic retry dialog; all three finish the host activity when
     * dismissed.
     */
    @SuppressLint("StringFormatInvalid")
    private fun showSendCodeError(errorCode: Int) {
        when (errorCode) {
            3000 -> {
                showErrorDialog(
                    R.string.No_Internet_Connection,
                    R.string.Please_try_again_once_you_have_a_network_connection,
                    R.string.OK,
                )
            }
            2070 -> {
                val dialogBuilder = AlertDialog.Builder(requireContext())
                dialogBuilder
                    .setTitle(R.string.Session_expired)
                    .setMessage(R.string.You_session_has_expired_due_to_inactivity_Please_log_in_again_to_continue)
                    .setPositiveButton(R.string.Log_In, ::onSessionExpiredDismiss)
                    .setCancelable(false)
                dialogBuilder.show()
            }
            else -> {
                showErrorDialog(
                    R.string.Something_went_wrong,
                    R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                    R.string.OK,
                )
            }
        }
    }

    private fun onSessionExpiredDismiss(dialog: DialogInterface, which: Int) {
        hostActivity?.finish()
    }

    /**
     * Uses the stored login arguments, not the display ones: the email wins over the phone as the
     * login name, so an empty email means the phone is used.
     */
    private fun continueLogin(account: AccountEntity?) {
        arguments?.run {
            val email = getString("email")
            val phoneNumber = getString("phone")
            val pass = getString("pass", "")
            val userLogin = if (email.isNullOrEmpty()) phoneNumber else email
            // The index goes to biometric enrollment with the login: 300 when logging in by phone,
            // 100 when by email.
            val friendlyIndex = if (email.isNullOrEmpty()) 300 else 100
            // Only a fresh login saves the domain, under a shared-preferences key.
            if (needsLogin) {
                // remember the domain
                domain?.let {
                    SharedPrefsUtils.put(
                        requireContext(),
                        "key_pref_app_base_domain",
                        it
                    )
                }
            }
            // do not ask enabling biometric login when go with biometric login
            if (!getBoolean("login_by_biometric", false)) {
                // finishLoginFlow runs only from onDismiss3, so the flow waits until the
                // enrollment prompt is dismissed; onSuccess does nothing.
                biometricPromptHelper.startEnrollment(
                    domain, userLogin, pass, friendlyIndex,
                    object : BiometricPromptHelper.BiometricListener {
                        override fun onSuccess(userId: String?, domain: String?, friendlyIndex: Int) = Unit
                        override fun onDismiss3() {
                            finishLoginFlow(account)
                        }
                    })
            } else {
                finishLoginFlow(account)
            }
        }
    }

    /**
     * Adds the account with the email when present, otherwise with the phone, and the fourth
     * argument is true only on the phone path. If both are empty, nothing is sent and progress
     * never changes.
     */
    private fun submitAccountCode(needsTrust: Boolean, verificationCode: String) {
        arguments?.run {
            val email = getString("email")
            val phoneNumber = getString("phone")
            val pass = getString("pass", "")
            // Any case other than emailOnly sends "sms", including when both an email and a phone
            // were displayed.
            val verifyType = if (!emailOnly) "sms" else "email"
            if (email.isNullOrEmpty()) {
                if (!phoneNumber.isNullOrEmpty()) {
                    accountViewModel.addAccountWithStatusCheck(
                        domain,
                        phoneNumber,
                        pass,
                        true,
                        DimenUtil.getDeviceId(requireContext()),
                        needsTrust,
                        verificationCode,
                        verifyType,
                    )
                }
            } else {
                accountViewModel.addAccountWithStatusCheck(
                    domain,
                    email,
                    pass,
                    false,
                    DimenUtil.getDeviceId(requireContext()),
                    needsTrust,
                    verificationCode,
                    verifyType,
                )
            }
        }
    }

    /**
     * Same choice of email or phone as submitAccountCode, but through the login view model with
     * the client id string resource; with neither present, no request is made.
     */
    private fun submitLoginCode(needsTrust: Boolean, verificationCode: String) {
        arguments?.run {
            val email = getString("email")
            val phoneNumber = getString("phone")
            val pass = getString("pass", "")
            val verifyType = if (!emailOnly) "sms" else "email"
            if (email.isNullOrEmpty()) {
                if (!phoneNumber.isNullOrEmpty()) {
                    loginViewModel.loginWithPhoneNumber2(
                        domain,
                        phoneNumber,
                        pass,
                        getString(R.string.moxo_client_id),
                        DimenUtil.getDeviceId(requireContext()),
                        needsTrust,
                        verificationCode,
                        verifyType,
                    )
                }
            } else {
                loginViewModel.loginWithEmail2(
                    domain,
                    email,
                    pass,
                    getString(R.string.moxo_client_id),
                    DimenUtil.getDeviceId(requireContext()),
                    needsTrust,
                    verificationCode,
                    verifyType,
                )
            }
        }
    }

    private fun onTrustYes(verificationCode: String, dialog: DialogInterface, which: Int) {
        submitVerification(true, verificationCode)
    }

    private fun onTrustNo(verificationCode: String, dialog: DialogInterface, which: Int) {
        submitVerification(false, verificationCode)
    }

    /**
     * Both buttons go on to submitVerification with the same code, differing only in the trust
     * flag, and the dialog cannot be cancelled, so one of the two paths always runs.
     */
    private fun showTrustDeviceDialog(context: Context, verificationCode: String) {
        // Trust device dialog
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder
            .setTitle(R.string.Trust_this_device_)
            .setMessage(R.string.By_trusting_this_device_you_can_skip_this_verification_step_for_the_next)
            .setPositiveButton(R.string.Trust_This_Device) { dialog, which ->
                onTrustYes(verificationCode, dialog, which)
            }
            .setNegativeButton(R.string.Cancel) { dialog, which ->
                onTrustNo(verificationCode, dialog, which)
            }
            .setCancelable(false)
        dialogBuilder.show()
    }

    /**
     * Code 3000 shows the no-connection dialog, 413 a too-many-requests dialog, 429 a
     * too-many-attempts dialog with a Dismiss button, and anything else the generic dialog. Each
     * one finishes the host activity when dismissed.
     */
    @SuppressLint("StringFormatInvalid")
    private fun showVerifyError(errorCode: Int) {
        when (errorCode) {
            3000 -> {
                showErrorDialog(
                    R.string.No_Internet_Connection,
                    R.string.Please_try_again_once_you_have_a_network_connection,
                    R.string.OK,
                )
            }
            413 -> {
                showErrorDialog(
                    R.string.Too_Many_Requests,
                    R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code,
                    R.string.OK,
                )
            }
            429 -> {
                showErrorDialog(
                    R.string.Too_many_attempts,
                    R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons,
                    R.string.Dismiss,
                )
            }
            else -> {
                showErrorDialog(
                    R.string.Something_went_wrong,
                    R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                    R.string.OK,
                )
            }
        }
    }

    /**
     * Enables input and resend first, because onCodeChanged disabled both when the code was sent.
     */
    private fun showVerifyFailure(errorCode: Int) {
        // re-enable the input and the send code button
        verifyCodeView.isEnabled = true
        sendCodeView.isEnabled = true
        // Code 400 and code 2070 show inline messages and keep the screen open; any other code
        // opens a dialog that finishes the host activity.
        when (errorCode) {
            400 -> {
                showIncorrectCodeError()
            }
            2070 -> {
                showCodeExpired()
            }
            else -> {
                showVerifyError(errorCode)
                setInputError()
            }
        }
    }

    /**
     * Shows the confirmed label and locks the input so the accepted code cannot be edited while
     * the next request runs.
     */
    private fun showVerifySuccess(verificationCode: String) {
        Log.d(TAG, "showVerifySuccess()")
        confirmedView.visibility = View.VISIBLE
        verifyCodeView.isEnabled = false
        sendCodeView.isEnabled = false
        // Only an explicit false skips the dialog; a null trustedDeviceInfo or a true flag both
        // ask. Example: domain not yet resolved, so info is null, the comparison gives true, and
        // the dialog is shown.
        val needsTrust = trustedDeviceInfo?.isTwoFactorTrustDeviceEnabled != false
        if (needsTrust) {
            showTrustDeviceDialog(requireContext(), verificationCode)
        } else {
            submitVerification(false, verificationCode)
        }
    }

    private val TAG = "VerifyLoginVerificationCodeFragment"

    /**
     * Marks the input as in error and keeps it enabled so the user can type again; the entered
     * code is not cleared.
     */
    private fun setInputError() {
        verifyCodeView.apply {
            isErrorEnabled = true
            isEnabled = true
        }
    }

    /**
     * Inline expired-code message; the user can request a new code with the resend link that
     * showVerifyFailure enabled.
     */
    private fun showCodeExpired() {
        errorTextView.setText(R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue)
        errorTextView.visibility = View.VISIBLE
        setInputError()
    }

    /**
     * Clears the code, enables the input and hides all three status labels; the countdown and
     * resend link are left as they are.
     */
    private fun resetInputState() {
        verifyCodeView.apply {
            // clear input
            clearCode()
            isEnabled = true
            isErrorEnabled = false
        }
        errorTextView.visibility = View.GONE
        confirmedView.visibility = View.GONE
        sentView.visibility = View.GONE
    }

    /**
     * Resend countdown.
     */
    private inner class ResendCountdown : Runnable {

        /**
         * Starts at RESEND_DELAY_SECONDS for each new countdown, because startResendCountdown
         * builds a fresh instance each time.
         */
        private var remainingSeconds = RESEND_DELAY_SECONDS

        /**
         * With 60: the first run shows 60 and stores 59, then each run a second later shows the
         * next value down to 1. The run after that sees 0 and calls stopCountdown, so the resend
         * link returns about 60 seconds after the start.
         */
        override fun run() {
            if (remainingSeconds <= 0) {
                stopCountdown()
            } else {
                // update display
                countBackwardsView.text =
                    resources.getString(R.string.Resend_in_xs, remainingSeconds)
                // do the next
                --remainingSeconds
                // Reposts through the field rather than this, so a countdown cancelled by
                // stopCountdown or replaced by startResendCountdown is not rescheduled through a
                // stale reference.
                mainHandler.postDelayed(countdownTask!!, DateUtils.SECOND_IN_MILLIS)
            }
        }
    }

    companion object {
        /**
         * Seconds the resend link stays hidden after the screen opens or a resend succeeds.
         */
        private const val RESEND_DELAY_SECONDS = 60
        fun create(args: Bundle): Fragment {
            return VerifyLoginCodeFragment().apply {
                arguments = args
            }
        }
    }

}
