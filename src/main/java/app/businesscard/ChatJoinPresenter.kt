/*
 * Presenter behind a business card screen; when the user taps connect, it decides whether to open
 * a chat from the QR token, start onboarding, or prompt for login, session renewal or an account
 * switch. Construction takes the current group from SessionManager and looks up a local account
 * for the domain, and setData later replaces that group with the organization fetched by domain.
 * Every outcome is reported through the attached view, so attachView must come first; clearing the
 * view makes later callbacks do nothing. With multi-account mode on, the matched account drives
 * the flow; otherwise MepClient's linked state does.
 */
package app.businesscard

import android.content.DialogInterface
import app.binder.model.AccountEntity
import app.binder.model.Group2
import app.binder.model.GroupMember
import app.board.SessionManager
import app.callback.Callback
import config.AppConfig
import app.deeplink.GroupJoinLinkHandler
import app.deeplink.SessionUtils
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.integration.MoxoSchemeActivity
import com.belrazo.util.Log

class ChatJoinPresenter(
    private val mDomain: String,
    private val mQrToken: String?,
    private val mGroupMember: GroupMember?
) : BusinessCardPresenter {
    private var view: BusinessCardView? = null
    /**
     * Starts as the session's current group and is overwritten when setData's lookup completes;
     * joinChat reads its self sign-up flag.
     */
    private var groupObject: Group2
    /**
     * Null when no local account matches mDomain; in multi-account mode that means the user is
     * treated as having no account and is sent to onboarding.
     */
    private val account: AccountEntity?

    init {
        groupObject = SessionManager.getInstance().groupManager.group
        account = AccountManager.getInstance().findAccountByDomainOrAlias(mDomain)
    }

    /**
     * Shows the member card only when a member was supplied; the QR token is then expected to be
     * non-null too.
     */
    override fun attachView(view: BusinessCardView) {
        this.view = view
        if (mGroupMember != null) {
            view.showMemberCard(mGroupMember!!, mQrToken!!)
        } else {
            view.showInvalidCard()
        }
    }

    override fun detachView() {
        view = null
    }

    override fun cleanup() {
        view = null
    }

    /**
     * The connect action is hidden when the card belongs to the user: in multi-account mode when
     * the matched account's userId equals the member's, otherwise when linked and the member is
     * flagged as self.
     */
    override fun shouldHideConnect(): Boolean {
            if (AppConfig.isMultiAccount()) {
                if (account != null && account!!.userId == mGroupMember?.userId) {
                    return true
                }
            } else if (MepClient.isLinked()) {
                if (mGroupMember?.isMyself == true) return true
            }
            return false
        }

    override fun getMemberInfo(): Group2 {
        return groupObject
    }

    /**
     * Multi-account: no account leads to onboarding; an account on another domain leads to an
     * account switch; an account on the current domain is checked for session timeout and login
     * state before the chat opens. Single-account: linked opens the chat, otherwise onboarding.
     */
    override fun onConnectClicked() {
        if (AppConfig.isMultiAccount()) {
            if (account == null) {
                joinChat()
            } else {
                if (AppConfig.isCurrentDomain(mDomain)) {
                    // Without a host activity no dialog can be shown, so the tap is ignored.
                    if (view?.getHostActivity() == null) return
                    if (AccountManager.isSessionTimedOut(account!!.domain)) {
                        SessionUtils.hideSessionTimeout()
                        AppConfig.showSessionTimeoutDialog(account!!) { dialog, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                view?.openMoxoScheme(mDomain, account!!.email, account!!.phoneNumber, mQrToken, true)
                            }
                        }
                    } else {
                        // Refreshes the account status asynchronously; only a logged-in result
                        // opens the chat directly, any other status offers login through the
                        // neutral button.
                        account!!.queryStatus(object : Callback<Void?> {
                            override fun onCompleted(result: Void?) {
                                if (account!!.status == AccountEntity.AccountStatus.LOGGED_IN) {
                                    openChatByToken()
                                } else {
                                    AppConfig.showLoginDialog(
                                        account!!
                                    ) { dialog: DialogInterface, which: Int ->
                                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                                            view?.openMoxoScheme(
                                                mDomain, account!!.email, account!!.phoneNumber, mQrToken, true
                                            )
                                        }
                                    }
                                }
                            }

                            override fun onError(errorCode: Int, errorMessage: String) {
                                view?.showResultDialog(errorCode)
                            }
                        })
                    }
                } else {
                    showAccountDialog()
                }
            }
        } else {
            if (MepClient.isLinked()) {
                openChatByToken()
            } else {
                joinChat()
            }
        }
    }

    override fun hasAccount(): Boolean {
        // Multi-account mode counts a matched local account; single-account mode counts a linked
        // client.
        return if (AppConfig.isMultiAccount()) account != null else MepClient.isLinked()
    }

    /**
     * The argument is unused; this only starts the asynchronous organization lookup for mDomain,
     * and a failure keeps the earlier group.
     */
    override fun setData(`object`: Void?) {
        SessionManager.getInstance().groupManager.getOrgByDomain(mDomain,
            object : Callback<Group2> {
                override fun onCompleted(group: Group2?) {
                    groupObject = group!!
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    Log.e(TAG, "Can not load group object!")
                }
            })
    }

    /**
     * Runs only when a host activity is available. A switch that succeeds reopens the join link
     * built from the QR token; a logged-out or expired result offers to reopen the binder for this
     * domain and account.
     */
    private fun showAccountDialog() {
        val activity = view?.getHostActivity()
        activity?.let { hostActivity ->
            val acc = account!!
            AppConfig.switchAccount(hostActivity, acc, object : AppConfig.ActionCallback {
                override fun onAccountLoggedOut() {
                    AppConfig.showLoggedOutDialog(hostActivity, acc) { dialog, which ->
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            MoxoSchemeActivity.openBinder(
                                mDomain,
                                account!!.email,
                                account!!.phoneNumber,
                                mQrToken,
                                true
                            )
                        }
                    }
                }

                override fun onSessionExpired() {
                    AppConfig.showSessionExpiredDialog(hostActivity, acc) { dialog, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            MoxoSchemeActivity.openBinder(
                                mDomain,
                                account!!.email,
                                account!!.phoneNumber,
                                mQrToken,
                                true
                            )
                        }
                    }
                }

                override fun onAccountSwitched() {
                    // Clears any pending callback before opening the join link, so it cannot also
                    // fire.
                    AppConfig.setPendingCallback(null)
                    AppConfig.openLink(AppConfig.buildJoinLink(mQrToken!!))
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    view?.showResultDialog(errorCode)
                }
            })
        }
    }

    /**
     * A known member starts onboarding with the QR token; without one, onboarding starts without a
     * token only if the group allows self sign-up; otherwise a result dialog with code -1 is
     * shown.
     */
    private fun joinChat() {
        view?.let {
            if (mGroupMember != null) {
                it.startOnBoarding(mDomain, mQrToken!!)
            } else if (groupObject.isSelfSignUpEnabled()) {
                it.startOnBoarding(mDomain, null)
            } else {
                it.showResultDialog(-1)
            }
        }

    }

    /**
     * Resolves the QR token into a group invite; a successful join opens the binder for the
     * returned chat id, and a failure shows its error code.
     */
    private fun openChatByToken() {
        GroupJoinLinkHandler.resolveGroupInvite(mQrToken!!, object : GroupJoinLinkHandler.JoinCallback {
            override fun onSelfInvite() {

            }

            override fun onJoined(chatId: String) {
                view?.openBinder(chatId)
            }

            override fun onFailed(errorCode: Int) {
                view?.showResultDialog(errorCode)
            }

            override fun hideProgress() {
                view?.hideProgress()
            }

            override fun showProgress() {
                view?.showProgress()
            }
        })
    }

    companion object {
        private val TAG = ChatJoinPresenter::class.java.simpleName
    }

}
