/*
 * Handles view links that name a binder through the id query parameter, optionally with
 * object_type plus object_seq, transaction_id and viewToken. handleLink checks the parameters and
 * shows progress while the group for the link's host loads. When a viewToken is present, it then
 * reads the board member that token grants, before calling routeMember. routeMember uses
 * white-label mode, the account matched to the host, linked state and the member's flags to decide
 * among several actions: open the target through openBinderTarget, open home, give the callback a
 * secondary URI, or ask the user to switch account or relogin. Results reach the caller through
 * the callback as hideProgress, then finish, showInvalid, showError or fail.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.sdk.common.ApiCallback
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log
import config.AppConfig
import link.BaseLinkHandler
import app.binder.process.TransactionProcessor
import app.binder.model.AccountEntity
import app.binder.model.BoardUser
import app.binder.model.FeedItem
import app.binder.model.Group2
import app.callback.AuthRepository
import app.deeplink.SessionTimeoutManager
import meet.session.ActivityTracker
import app.board.SessionManager
import deeplink.DeepLinkHandler

class SchemeLinkHandler(
    uri: Uri,
    private val callback: SchemeLinkCallback
) : BaseLinkHandler(uri) {

    /**
     * Extends the base link callback. openSecondaryUri receives the original link together with
     * the in-app or web form that routeMember builds from it.
     */
    interface SchemeLinkCallback : BaseLinkHandler.LinkCallback {
        fun onPendingAction(item: FeedItem?)
        fun openSecondaryUri(uri: Uri, secondaryUri: Uri)
    }

    /**
     * For example, ?action=view&id=b1 passes. ?action=view&id=b1&object_type=file fails because
     * object_seq is missing. Any action other than view fails at once.
     */
    override fun canHandle(): Boolean {
        // Only accept the query parameters with action=view
        val action = uri.getQueryParameter("action")
        if ("view" != action) {
            return false
        }

        // "id" is required, and "object_seq" too when "object_type" is given
        val objectType = uri.getQueryParameter("object_type")
        return if (!objectType.isNullOrEmpty()) {
            !uri.getQueryParameter("id").isNullOrEmpty()
                    && !uri.getQueryParameter("object_seq").isNullOrEmpty()
        } else {
            !uri.getQueryParameter("id").isNullOrEmpty()
        }
    }

    override fun handleLink() {
        Log.d(LOG_TAG, "handleLink...")
        val groupManager = SessionManager.getInstance().sessionInfo
        val authRepository = AuthRepository()
        val host = uri.host
        val binderId = uri.getQueryParameter("id")
        val objectType = uri.getQueryParameter("object_type")
        val objectSeq = uri.getQueryParameter("object_seq")
        val viewToken = uri.getQueryParameter("viewToken")
        // Repeats the canHandle parameter checks, so handleLink reports showInvalid for a bad link
        // even when called without canHandle. It also guarantees that id is non-empty for every
        // later step.
        if (!objectType.isNullOrEmpty()) {
            if (binderId.isNullOrEmpty() || objectSeq.isNullOrEmpty()) {
                callback.showInvalid()
                return
            }
        } else if (binderId.isNullOrEmpty()) {
            callback.showInvalid()
            return
        }

        // Retrieve the group config (session)
        callback.showProgress()
        // Progress is shown before the group loads, and each branch of both callbacks hides it
        // before routing or reporting. host!! throws if the link has no host.
        groupManager.loadGroupCached(host!!, object : app.callback.Callback<Group2> {
            override fun onCompleted(groupObject: Group2) {
                // Without a viewToken, routeMember gets a null member and takes its public-binder
                // branch.
                if (viewToken.isNullOrEmpty()) {
                    // Route the public binder
                    callback.hideProgress()
                    routeMember(groupObject, null, uri)
                } else {
                    // Retrieve member info by viewtoken
                    authRepository.readBoardMemberByAccessToken2(host,
                        viewToken,
                        object : app.callback.Callback<BoardUser?> {
                            // The member read by the token may be null; routeMember then treats
                            // the link as invalid.
                            override fun onCompleted(member: BoardUser?) {
                                Log.d(
                                    LOG_TAG, "readBoardMemberByAccessToken() onCompleted"
                                )
                                callback.hideProgress()
                                routeMember(groupObject, member, uri)
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                Log.e(
                                    LOG_TAG,
                                    "readBoardMemberByAccessToken() onError, errorCode={}, message={}",
                                    errorCode,
                                    message
                                )
                                callback.hideProgress()
                                callback.showInvalid()
                            }
                        })
                }
            }

            // A failed group load ends the flow as an invalid link, not as an error.
            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    LOG_TAG,
                    "retrieveMockGroup() onError, errorCode={}, message={}",
                    errorCode,
                    message
                )
                callback.hideProgress()
                callback.showInvalid()
            }
        })
    }

    private fun openBinderTarget(
        binderId: String?,
        transactionId: String?,
        objectSeq: String?,
        objectType: String?
    ) {
        // object_type takes priority and goes to shareContent. Next comes transaction_id, and only
        // then the plain binder id.
        if (!objectType.isNullOrEmpty()) {
            shareContent(binderId, objectSeq, objectType)
        } else {
            callback.showProgress()
            if (!transactionId.isNullOrEmpty()) {
                // binderId!! holds because handleLink has already rejected an empty id.
                TransactionProcessor.checkTransactionDone(binderId!!,
                    transactionId,
                    object : app.callback.Callback<Boolean?> {
                        override fun onCompleted(result: Boolean?) {
                            callback.hideProgress()
                            // A true result opens the transaction detail and finishes. False is
                            // shown as an invalid link, while a failed check is shown as an error.
                            if (result!!) {
                                MoxoSchemeActivity.openTransactionDetail(
                                    binderId!!, transactionId
                                )
                                callback.finish()
                            } else {
                                callback.showInvalid()
                            }
                        }

                        override fun onError(errorCode: Int, message: String) {
                            callback.hideProgress()
                            callback.showError()
                        }
                    })
            } else if (!binderId.isNullOrEmpty()) {
                callback.showProgress()
                val usersInteractor = InteractorFactory.getInstance().makeUserBindersInteractor()
                // The id is looked up with fetchUserBinderByEmail. Only a found binder is opened
                // as a chat, with 0 as the second argument; a null binder is invalid, and every
                // outcome hides progress.
                usersInteractor.fetchUserBinderByEmail(binderId, object : app.callback.Callback<UserBinder?> {
                    override fun onCompleted(binder: UserBinder?) {
                        if (binder != null) {
                            MepClient.openChat(binderId, 0, object : ApiCallback<Void?> {
                                override fun onCompleted(result: Void?) {
                                    callback.hideProgress()
                                    callback.finish()
                                }

                                override fun onError(errorCode: Int, message: String?) {
                                    callback.hideProgress()
                                    callback.showError()
                                }
                            })
                        } else {
                            callback.hideProgress()
                            callback.showInvalid()
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        callback.hideProgress()
                        callback.showError()
                    }
                })
            }
        }
    }

    /**
     * Reads the parameters again from uri and looks up the account matched to the host. Without a
     * viewToken, member is ignored and the link is handled as a public binder.
     */
    private fun routeMember(mockGroup: Group2?, member: BoardUser?, uri: Uri) {
        val host = uri.host!!
        val binderId = uri.getQueryParameter("id")
        val objectType = uri.getQueryParameter("object_type")
        val objectSeq = uri.getQueryParameter("object_seq")
        val transactionId = uri.getQueryParameter("transaction_id")
        val viewToken = uri.getQueryParameter("viewToken")
        val account = AccountManager.getInstance().findAccountByDomainOrAlias(host)
        if (viewToken.isNullOrEmpty()) {
            // Public binder
            if (AppConfig.isWhiteLabelEnabled()) {
                // White-label public binder: no account opens home; a matched account opens the
                // target only on a supported domain, otherwise it shows the relogin dialog.
                if (account == null) {
                    // The user has been logged out all previous accounts
                    openHome()
                } else {
                    if (AppConfig.isSupportedDomain(host)) {
                        openBinderTarget(binderId, transactionId, objectSeq, objectType)
                    } else {
                        // The domain is not supported
                        showAccountDialog(account)
                    }
                }
            } else {
                // Non WhiteLabel
                if (MepClient.isLinked()) {
                    // Non-white-label public binder: a linked client opens the target, otherwise
                    // home opens.
                    openBinderTarget(binderId, transactionId, objectSeq, objectType)
                } else {
                    openHome()
                }
            }
            return
        }

        // Binder with viewToken
        if (member == null || member.isDisabled) {
            // Binder member is disabled
            Log.w(LOG_TAG, "Binder member is null or disabled")
            // A member that is missing or disabled makes the link invalid.
            callback.showInvalid()
        } else {
            // For a suspended member the method only logs; no callback method is called and
            // progress was already hidden.
            if (member.isSuspended) {
                Log.i(LOG_TAG, "Binder member is pending")
            } else if (AppConfig.isWhiteLabelEnabled()) {
                //
                // WhiteLabel
                //
                if (account == null) {
                    // No account logged in
                    if (canOpenInGroup(member, mockGroup)) {
                        // With no account, a member who may open the binder in the group gets a
                        // secondary URI. It is the in-app form when isSecondaryUriEnabled returns
                        // true, and the web form otherwise.
                        val uriWeb = if (isSecondaryUriEnabled()) {
                            AppConfig.toInAppUri(uri)
                        } else {
                            AppConfig.toWebUri(uri)
                        }
                        callback.openSecondaryUri(uri, uriWeb)
                    } else {
                        // The group cannot open binder
                        openHome()
                    }
                } else if (member.userId == account.userId) {
                    // The invited user is same with the current account
                    if (AppConfig.isSupportedDomain(host)) {
                        // The invited member is the matched account's user. The target opens only
                        // on a supported domain; other domains get the relogin dialog. A different
                        // user instead gets the already-logged-in dialog, whose confirm goes to
                        // onSwitchAccountConfirmed.
                        openBinderTarget(binderId, transactionId, objectSeq, objectType)
                    } else {
                        // The domain of invite user is not same with the server of account
                        // Show dialog to relogin
                        showAccountDialog(account)
                    }
                } else {
                    // Some account has already logged in
                    MoxoSchemeActivity.showAlreadyLoggedInDialog { dialog: DialogInterface, which: Int ->
                        onSwitchAccountConfirmed(account, host, member, dialog, which)
                    }
                }
            } else {
                //
                // Non WhiteLabel
                //
                if (MepClient.isLinked()) {
                    // Non-white-label with a linked client: the target opens directly only when
                    // the member is the current user.
                    if (member.isMyself) {
                        // The invited user is myself
                        openBinderTarget(binderId, transactionId, objectSeq, objectType)
                    } else {
                        // The user has already logged in
                        val email = member.email
                        val phone = member.phoneNumber
                        // The member is another user. Their email and phone are captured before
                        // the dialog, so joinAndOpen can start onboarding with them after
                        // unlinking.
                        MoxoSchemeActivity.showAlreadyLoggedInDialog { dialog: DialogInterface, which: Int ->
                            joinAndOpen(host, uri, email, phone, dialog, which)
                        }
                    }
                } else {
                    // No account logged in
                    if (canOpenInGroup(member, mockGroup)) {
                        // Same secondary-URI choice as the white-label branch, used when the
                        // client is not linked.
                        val uriWeb = if (isSecondaryUriEnabled()) {
                            AppConfig.toInAppUri(uri)
                        } else {
                            AppConfig.toWebUri(uri)
                        }
                        callback.openSecondaryUri(uri, uriWeb)
                    } else {
                        // The group cannot open binder
                        openHome()
                    }
                }
            }
        }
    }

    private fun onSwitchAccountConfirmed(
        account: AccountEntity,
        host: String,
        member: BoardUser,
        dialog: DialogInterface,
        which: Int
    ) {
        // Only the positive button logs out the matched account through switchAccount. finish is
        // called on every button right after switchAccount returns.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val email = member.email
            val phone = member.phoneNumber
            switchAccount(account, host, email, phone)
        }
        callback.finish()
    }

    private fun joinAndOpen(
        host: String,
        uri: Uri, email: String?, phone: String?,
        dialog: DialogInterface,
        which: Int
    ) {
        // The link must be unlinked before onboarding starts with it. On confirm the handler
        // finishes once onboarding has started; a failed unlink is reported through fail().
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Unlink member first
            MepClient.unlink(object : ApiCallback<Void?> {
                override fun onCompleted(result: Void?) {
                    MoxoSchemeActivity.startOnBoardingWithLink(host, uri, email, phone)
                    callback.finish()
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    callback.fail()
                }
            })
        } else {
            // Any other button finishes without unlinking.
            callback.finish()
        }
    }

    private fun shareContent(
        binderId: String?,
        objectSeq: String?,
        objectType: String?
    ) {
        val linkHandler = DeepLinkHandler(callback)
        // binderId!! holds because handleLink requires id. DeepLinkHandler gets this handler's
        // callback and opens the object named by object_seq and object_type.
        linkHandler.openBinder(binderId!!, objectSeq, objectType)
    }

    private fun switchAccount(
        account: AccountEntity,
        host: String,
        email: String?,
        phone: String?
    ) {
        // Logout the account
        AccountManager.getInstance()
            .logoutAccount2(account, object : AccountManager.AccountOperationListener {
                override fun onLastAccountRemoved(account: AccountEntity?) {
                    // All accounts are logged out
                    // Start on-boarding
                    MoxoSchemeActivity.startOnBoardingWithLink(host, uri, email, phone)
                    callback.finish()
                }

                override fun onAccountReplaced(oldAccount: AccountEntity?, newAccount: AccountEntity?) {
                    // Reopen the original url again
                    MoxoSchemeActivity.openBinderWithUri(host, email, phone, false, uri)
                    callback.finish()
                }

                override fun onOtherAccountRemoved(account: AccountEntity?) {
                    // Reopen the original url again
                    MoxoSchemeActivity.openBinderWithUri(host, email, phone, false, uri)
                    callback.finish()
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback.showError()
                }
            })
    }

    private fun openHome() {
        // Onboarding from the link is the default. The URI is opened in a binder only when both
        // white-label mode and onboarding are enabled. Every case finishes.
        if (AppConfig.isWhiteLabelEnabled() && AppConfig.isOnBoardingEnabled()) {
            MoxoSchemeActivity.openUriInBinder(uri, false)
        } else {
            MoxoSchemeActivity.startOnBoardingFromLink(uri)
        }
        callback.finish()
    }

    private fun showAccountDialog(account: AccountEntity) {
        // Returns without finishing when no activity is current.
        val activity =
            ActivityTracker.instance().currentActivity() ?: return
        AppConfig.showSwitchAccountDialog(activity, account, object : AppConfig.DialogCallback() {
            override fun onRelogin() {
                SessionTimeoutManager.hideSessionTimeout()
                AppConfig.showPositiveDialog(account) { dialog: DialogInterface, which: Int ->
                    onPositiveClick(dialog, which)
                }
            }

            override fun onExpired() {
                // Unlike the dialog in BasicLinkHandler, expiry also forwards the link to the
                // registered URI listener, if one exists, after clearing the pending URI.
                AppConfig.setPendingUri(null)
                val listener: MepClientInternal.UriListener? = MepClientInternal.getUriListener()
                listener?.onUriReceived(uri)
            }

            override fun onNeutral() {
                AppConfig.showNeutralDialog(account) { dialog: DialogInterface, which: Int ->
                    onNeutralClick(dialog, which)
                }
            }

            override fun onDismiss() {
                callback.finish()
            }

            override fun onFailed(errorCode: Int, message: String?) {
                callback.showError()
            }
        })
    }

    private fun onNeutralClick(dialog: DialogInterface, which: Int) {
        // Only the neutral button opens the URI in a binder, with true as the second argument;
        // every click finishes.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            MoxoSchemeActivity.openUriInBinder(uri, true)
        }
        callback.finish()
    }

    private fun onPositiveClick(dialog: DialogInterface, which: Int) {
        // Only the positive button opens the URI in a binder; every click finishes.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MoxoSchemeActivity.openUriInBinder(uri, true)
        }
        callback.finish()
    }

    private fun canOpenInGroup(member: BoardUser, mockGroup: Group2?): Boolean {
        // True only when the member has access, the group is non-null, and the group lets clients
        // use mobile web. A null group gives false.
        return member.isAccessAllowed
                && mockGroup != null && mockGroup.isClientCanAccessMobileWeb
    }

    companion object {
        private val LOG_TAG = SchemeLinkHandler::class.java.simpleName
    }
}
