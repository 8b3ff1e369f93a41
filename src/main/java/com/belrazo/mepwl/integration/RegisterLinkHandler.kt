/*
 * Handles a registration invitation link in two asynchronous stages. handleLink shows progress and
 * fetches the group for the link's host; JoinCallback stores that group in a shared Ref and then
 * decodes the invitation token; MemberCallback decides where the user goes. A null, disabled or
 * undecodable member leads to the contact list, and an inactive member goes to a secondary web
 * link or onboarding. An active member goes through multi-account or single-account checks, which
 * may show logged-in, switch or remove dialogs before the handler finishes, fails or launches the
 * link's flow.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.integration.SchemeLinkHandler.SchemeLinkCallback
import com.belrazo.sdk.common.ApiCallback
import com.belrazo.util.Log
import deeplink.DeepLinkHandler
import app.callback.Callback
import app.callback.ProfileInteractorImpl
import kotlin.jvm.internal.Ref
import config.AppConfig
import link.BaseLinkHandler
import app.binder.model.AccountEntity
import app.binder.model.Group2
import app.binder.model.GroupMember
import app.board.SessionManager
import meet.session.ActivityTracker

class RegisterLinkHandler(uri: Uri, mCallback: SchemeLinkCallback) : BaseLinkHandler(uri) {

  private val callback = mCallback

  override fun handleLink() {
    val token = mUri.getQueryParameter("token")
    val domain = mUri.host
    // Shared holder that JoinCallback fills when the group arrives and MemberCallback reads later,
    // because the group and member are fetched one after the other.
    val groupRef = Ref.ObjectRef<Group2>()
    val groupManager = SessionManager.getInstance().sessionInfo
    callback.showProgress()
    // The member callback is built first because the group callback hands the token decode to it.
    val memberCb = MemberCallback(domain, this, groupRef, token)
    val groupCb = JoinCallback(groupRef, domain!!, token, memberCb, this)
    groupManager.fetchGroup(domain, false, groupCb)
  }

  /**
   * Accepts only action "register" with a token that is neither null nor empty; for example
   * ?action=register&token= is rejected.
   */
  override fun canHandle(): Boolean {
    val action = mUri.getQueryParameter("action")
    if ("register" != action) {
      return false
    }

    val token = mUri.getQueryParameter("token")
    if (TextUtils.isEmpty(token)) {
      return false
    }
    return true
  }

  /**
   * Opens the binder named by the flow parameter through DeepLinkHandler, passing object_seq and
   * object_type as found (either may be null); without a flow parameter it does nothing.
   */
  private fun launchFlow() {
    val flow = mUri.getQueryParameter("flow")
    val objectType = mUri.getQueryParameter("object_type")
    val objectSeq = mUri.getQueryParameter("object_seq")
    if (!TextUtils.isEmpty(flow)) {
      val handler = DeepLinkHandler(callback)
      handler.openBinder(flow!!, objectSeq, objectType)
    }
  }

  // True when the link has a view token and the client member's group allows mobile web access
  private fun canJoinGroup(uri: Uri, member: GroupMember, groupObject: Group2?): Boolean {
    val viewToken = uri.getQueryParameter("viewToken")
    return viewToken != null && viewToken.isNotEmpty() && member.isClient &&
      groupObject != null && groupObject.isClientCanAccessMobileWeb
  }

  /**
   * First stage of the chain: it records the fetched group, then decodes the invitation token with
   * MemberCallback as receiver. A group fetch error hides progress and reports failure without
   * decoding anything.
   */
  private class JoinCallback(
    private val groupObject: Ref.ObjectRef<Group2>,
    private val domain: String,
    private val token: String?,
    private val callback: MemberCallback,
    private val handler: RegisterLinkHandler
  ) : Callback<Group2> {

    override fun onCompleted(response: Group2) {
      groupObject.element = response
      ProfileInteractorImpl.decodeInvitationToken(domain, token!!, callback)
    }

    override fun onError(errorCode: Int, message: String) {
      handler.callback.hideProgress()
      handler.callback.fail()
    }
  }

  /**
   * Second stage: routes the user by the decoded member's state and, for active members, by
   * whether multi-account mode is on.
   */
  private class MemberCallback(
    private val domain: String?,
    private val handler: RegisterLinkHandler,
    private val groupObject: Ref.ObjectRef<Group2>,
    private val token: String?
  ) : Callback<GroupMember> {

    override fun onCompleted(member: GroupMember?) {
      // Progress is hidden before any branch, so every later dialog or screen appears without the
      // spinner.
      handler.callback.hideProgress()
      if (member == null || member.isDisabled) {
        // failed to decode token
        Log.w(TAG, "Group member is null or disabled")
        MoxoSchemeActivity.openContactList()
        handler.callback.finish()
        return
      }
      if (member.isInactive) {
        // Not registered: open the secondary link or onboard with the token in URI
        Log.i(TAG, "Group member is pending")
        // canJoinGroup reads the group stored by JoinCallback; connect-flow links and email links
        // get different secondary URIs.
        if (handler.canJoinGroup(handler.mUri, member, groupObject.element)) {
          val secondaryUri = if (handler.isConnectFlow()) {
            AppConfig.connectSecondaryUri(handler.mUri)
          } else {
            AppConfig.emailSecondaryUri(handler.mUri)
          }
          handler.callback.openSecondaryUri(handler.mUri, secondaryUri)
        } else {
          MoxoSchemeActivity.startOnBoardingWithUri(domain!!, token!!, member, null, handler.mUri)
          handler.callback.finish()
        }
        return
      }

      if (AppConfig.isMultiAccountEnabled()) {
        // Existing account
        handleExistingAccount(member)
      } else {
        handleNotLoggedIn(member)
      }
    }

    /**
     * Any decode error goes to the contact list, the same as a null or disabled member.
     */
    override fun onError(errorCode: Int, message: String?) {
      handler.callback.hideProgress()
      MoxoSchemeActivity.openContactList()
      handler.callback.finish()
    }

    /**
     * Looks up a stored account for the link's domain or alias. With none, the user is sent to the
     * secondary link, the binder or onboarding, and the handler finishes. If the account's user id
     * matches the member, the flow is launched in the same domain, or the account dialog is shown
     * otherwise. A different user gets the already-logged-in dialog, whose positive button logs
     * that account out.
     */
    private fun handleExistingAccount(member: GroupMember) {
      val manager = AccountManager.getInstance()
      val account = manager.findAccountByDomainOrAlias(domain)
      if (account == null) {
        if (handler.canJoinGroup(handler.mUri, member, groupObject.element)) {
          val secondaryUri = if (handler.isConnectFlow()) {
            AppConfig.connectSecondaryUri(handler.mUri)
          } else {
            AppConfig.emailSecondaryUri(handler.mUri)
          }
          handler.callback.openSecondaryUri(handler.mUri, secondaryUri)
        } else if (AppConfig.shouldOpenBinder()) {
          MoxoSchemeActivity.openBinderWithUri(domain!!, member.email, member.phoneNumber, false,
            handler.mUri)
        } else {
          MoxoSchemeActivity.startOnBoardingWithLink(domain!!, handler.mUri, member.email,
            member.phoneNumber)
        }
        handler.callback.finish()
        return
      }
      if (member.userId.equals(account.userId)) {
        // Outside the current domain, finish, fail or launching the flow comes from
        // AccountDialogCallback instead.
        if (AppConfig.isSameDomain(domain!!)) {
          handler.launchFlow()
          handler.callback.finish()
        } else {
          showAccountDialog(account)
        }
      } else {
        // finish runs for every button; on the positive button switchAccount only starts the
        // asynchronous logout, and AccountActionListener opens the next screen later.
        val dialogCb = DialogInterface.OnClickListener { _, which ->
          if (which == DialogInterface.BUTTON_POSITIVE) {
            // Logout the exiting account
            switchAccount(account, domain!!, member.email, member.phoneNumber)
          }
          handler.callback.finish()
        }
        MoxoSchemeActivity.showAlreadyLoggedInDialog(dialogCb)
      }
    }

    /**
     * Single-account path. With no linked client, the user goes to the secondary link or
     * onboarding. With a linked client, a member who is not the current user triggers the
     * already-logged-in dialog, and the current user launches the flow.
     */
    private fun handleNotLoggedIn(member: GroupMember) {
      if (!MepClient.isLinked()) {
        if (handler.canJoinGroup(handler.mUri, member, groupObject.element)) {
          val secondaryUri = if (handler.isConnectFlow()) {
            AppConfig.connectSecondaryUri(handler.mUri)
          } else {
            AppConfig.emailSecondaryUri(handler.mUri)
          }
          handler.callback.openSecondaryUri(handler.mUri, secondaryUri)
        } else {
          MoxoSchemeActivity.startOnBoardingWithLink(domain!!, handler.mUri, member.email,
            member.phoneNumber)
        }
        handler.callback.finish()
      } else {
        if (!member.isMyself) {
          val email = member.email
          val pn = member.phoneNumber
          val dlgCb = DialogInterface.OnClickListener { _, which ->
            onRemoveConfirm(domain, email, pn, handler, which)
          }
          MoxoSchemeActivity.showAlreadyLoggedInDialog(dlgCb)
        } else {
          handler.launchFlow()
          handler.callback.finish()
        }
      }
    }

    private fun onRemoveConfirm(
      domain: String?,
      email: String?,
      pn: String?,
      handler: RegisterLinkHandler,
      which: Int
    ) {

      // On confirm the handler finishes once onboarding has started from the unlink callback; a
      // failed unlink is reported through fail(). Any other button finishes straight away.
      if (which == DialogInterface.BUTTON_POSITIVE) {
        // Unlink the current user, then onboard
        MepClient.unlink(object : ApiCallback<Void?> {
          override fun onCompleted(result: Void?) {
            MoxoSchemeActivity.startOnBoardingWithLink(domain!!, handler.mUri, email, pn)
            handler.callback.finish()
          }

          override fun onError(errorCode: Int, errorMsg: String) {
            handler.callback.fail()
          }
        })
      } else {
        handler.callback.finish()
      }
    }

    /**
     * Logs the given account out and lets AccountActionListener choose the next screen from how
     * the set of accounts changed.
     */
    private fun switchAccount(account: AccountEntity, domain: String, email: String?, pn: String?) {
      AccountManager.getInstance().logoutAccount2(account,
        AccountActionListener(domain, email, pn, handler))
    }

    /**
     * If the last account was removed, the user onboards with the link's domain, email and phone.
     * A replaced account or another removed account opens the binder instead, and an error reports
     * failure.
     */
    class AccountActionListener(
      private val domain: String,
      private val email: String?,
      private val pn: String?,
      private val handler: RegisterLinkHandler
    ) : AccountManager.AccountOperationListener {

      override fun onLastAccountRemoved(removed: AccountEntity?) {
        MoxoSchemeActivity.startOnBoardingWithLink(domain, handler.mUri, email, pn)
        handler.callback.finish()
      }

      override fun onAccountReplaced(removed: AccountEntity?, login: AccountEntity?) {
        MoxoSchemeActivity.openBinderWithUri(domain, email, pn, false, handler.mUri)
        handler.callback.finish()
      }

      override fun onOtherAccountRemoved(removed: AccountEntity?) {
        MoxoSchemeActivity.openBinderWithUri(domain, email, pn, false, handler.mUri)
        handler.callback.finish()
      }

      override fun onError(errorCode: Int, errorMsg: String?) {
        handler.callback.fail()
      }
    }

    /**
     * A top activity is needed to host the dialog; with none, this returns without calling finish
     * or fail.
     */
    private fun showAccountDialog(account: AccountEntity) {
      val activity = ActivityTracker.getInstance().topActivity ?: return

      val dlgCb = AccountDialogCallback(handler, account)
      AppConfig.showAccountDialog(activity, account, dlgCb)
    }

    /**
     * Reacts to the account dialog. Switch and remove each open a confirmation, and only the
     * neutral button (switch) or positive button (remove) opens the binder for the stored account;
     * every button of those confirmations finishes.
     */
    class AccountDialogCallback(
      private val handler: RegisterLinkHandler,
      private val account: AccountEntity
    ) : AppConfig.DialogCallback() {

      override fun onSwitch() {
        AppConfig.showSwitchAccountDialog(account) { _, which ->
          if (which == DialogInterface.BUTTON_NEUTRAL) {
            MoxoSchemeActivity.openBinderWithUri(account.domain, account.email,
              account.phoneNumber, true, handler.mUri)
          }
          handler.callback.finish()
        }
      }

      override fun onRemove() {
        AppConfig.showRemoveAccountDialog(account) { _, which ->
          if (which == DialogInterface.BUTTON_POSITIVE) {
            MoxoSchemeActivity.openBinderWithUri(account.domain, account.email,
              account.phoneNumber, true, handler.mUri)
          }
          handler.callback.finish()
        }
      }

      override fun onCancel() {
        handler.callback.finish()
      }

      /**
       * Confirmation resets the account dialog state and then opens the link's flow, if it has
       * one.
       */
      override fun onConfirmed() {
        AppConfig.resetAccountDialog(null)
        handler.launchFlow()
      }

      override fun onError(errorCode: Int, errorMsg: String?) {
        handler.callback.fail()
      }
    }
  }

  companion object {
    private val TAG = RegisterLinkHandler::class.java.simpleName
  }
}
