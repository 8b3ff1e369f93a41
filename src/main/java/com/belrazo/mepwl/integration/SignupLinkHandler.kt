/*
 * Handles signup and connect links that carry an rm parameter: canHandle requires rm plus a token
 * for action "signup", or rm plus an email for action "connect". A signup link first decodes its
 * invitation token into the user's own member; both kinds then resolve rm through
 * TeamManager.createBinder into another member, and client members are rejected as invalid. What
 * follows depends on whether a client is linked: onboarding when none is, a logged-in dialog for a
 * different user, and otherwise finishing or joining the chat named by rm through ChatCallback.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import com.belrazo.mepsdk.MepClient
import com.belrazo.util.Log
import app.deeplink.GroupJoinLinkHandler
import app.callback.Callback
import app.callback.ProfileInteractorImpl
import app.callback.BinderService2
import app.callback.TeamManager
import link.BaseLinkHandler
import link.BaseLinkHandler.LinkCallback
import app.binder.model.GroupMember
import util.StringUtils

class SignupLinkHandler(uri: Uri, mCallback: ChatCallback) : BaseLinkHandler(uri) {

  private val callback = mCallback

  /**
   * Extends LinkCallback so that a joined group chat can be opened by its id.
   */
  interface ChatCallback : LinkCallback {

    fun openChatById(cid: String)
  }

  override fun handleLink() {
    // canHandle is checked again here, so an unsupported link shows the invalid-link message
    // instead of going on.
    if (canHandle()) {
      if (isSignupUri(mUri)) {
        handleSignupToken()
      } else {
        // Connect links carry no token, so they skip decoding and pass null as the user's own
        // member.
        handleRmLink(null)
      }
    } else {
      callback.showInvalidLink()
    }
  }

  override fun canHandle(): Boolean {
    val action = mUri.getQueryParameter("action")
    val rm = mUri.getQueryParameter("rm")
    return if ("signup" == action) {
      // signup link with rm and token
      val token = mUri.getQueryParameter("token")
      !StringUtils.isEmpty(rm) && !StringUtils.isEmpty(token)
    } else if ("connect" == action) {
      // connect as client link with rm and email
      val email = mUri.getQueryParameter("email")
      !StringUtils.isEmpty(rm) && !StringUtils.isEmpty(email)
    } else {
      false
    }
  }

  /**
   * retrieve group member info for the signup token
   */
  private fun handleSignupToken() {
    val token = mUri.getQueryParameter("token")
    callback.showProgress()
    val domain = mUri.host
    ProfileInteractorImpl.decodeInvitationToken(domain, token!!, object : Callback<GroupMember> {
      override fun onCompleted(member: GroupMember?) {
        callback.hideProgress()
        // A null or disabled member, like a decode error, goes to the contact list and ends the
        // flow.
        if (member == null || member.isDisabled) {
          MoxoSchemeActivity.openContactList()
          callback.finish()
        } else {
          handleRmLink(member)
        }
      }

      override fun onError(errorCode: Int, message: String) {
        // failed to decode token
        callback.hideProgress()
        MoxoSchemeActivity.openContactList()
        callback.finish()
      }
    })
  }

  /**
   * retrieve group member info for connect as client or QR code link
   */
  private fun handleRmLink(myself: GroupMember?) {
    callback.showProgress()
    val token = mUri.getQueryParameter("rm")
    val creator: BinderService2 = TeamManager()
    val domain = mUri.host

    // The member returned for rm is the other party; a non-null myself means a signup link, and
    // null means a connect link.
    creator.createBinder(domain, token!!, object : Callback<GroupMember> {
      override fun onCompleted(groupMember: GroupMember?) {
        callback.hideProgress()
        if (groupMember == null) {
          callback.showInvalidLink()
        } else if (groupMember.isClient) {
          // Client link/QR code is not supported
          Log.d(TAG, "handleLink failed, client link/QR code is NOT supported!")
          callback.showInvalidLink()
        } else if (null != myself) {
          handleConnectLink(myself, groupMember)
        } else {
          handleEmailLink(groupMember)
        }
      }

      override fun onError(errorCode: Int, message: String) {
        Log.i(TAG, "handleLink failed, retrieve group member error[code={}, msg={}]",
          errorCode, message)
        callback.hideProgress()
        callback.showInvalidLink()
      }
    })
  }

  /**
   * connect as client deep link/QR code link
   */
  private fun handleConnectLink(myself: GroupMember, other: GroupMember) {
    val rm = mUri.getQueryParameter("rm")
    val token = mUri.getQueryParameter("token")
    if (!MepClient.isLinked()) {
      // Not logged in
      if (myself.isInactive) {
        // Not registered, onboard with the token
        MoxoSchemeActivity.startOnBoardingWithNullUri(mUri.host!!, token!!, myself, rm)
      } else {
        MoxoSchemeActivity.startOnBoardingWithAppLink(mUri.host!!, myself.email,
          myself.phoneNumber, rm)
      }
      callback.finish()
    } else {
      // Others has logged in
      if (!myself.isMyself) {
        // Every button just finishes; this path offers no logout.
        val dialogListener = { _: DialogInterface, _: Int ->
          callback.finish()
        }
        MoxoSchemeActivity.showAlreadyLoggedInDialog(dialogListener)
      } else {
        // If the rm member is the current user as well, there is nothing to join; otherwise the
        // user joins the chat named by rm.
        if (other.isMyself) {
          callback.finish()
        } else {
          joinChat(rm!!)
        }
      }
    }
  }

  /**
   * connect as ext/client email link
   * @param myself member info retrieved from the link
   */
  private fun handleEmailLink(myself: GroupMember?) {
    val rm = mUri.getQueryParameter("rm")
    val email = mUri.getQueryParameter("email")

    if (!MepClient.isLinked()) {
      // Not logged in yet
      MoxoSchemeActivity.startOnBoardingWithAppLink(mUri.host!!, email, null, rm)
      callback.finish()
    } else {
      // Already logged in
      val userInfo = ProfileInteractorImpl.getInstance().currentUser
      // The email compared here is the link's query parameter, not a value from the resolved
      // member.
      if (email != userInfo.email) {
        // The user is not current logged in user, showing the alert
        val dialogListener = { _: DialogInterface, _: Int ->
          callback.finish()
        }
        MoxoSchemeActivity.showAlreadyLoggedInDialog(dialogListener)
      } else {
        // The member here is the one resolved from rm, which handleRmLink has already checked is
        // non-null; if it is the current user, the flow just finishes.
        if (myself == null || myself.isMyself) {
          callback.finish()
        } else {
          joinChat(rm!!)
        }
      }
    }
  }

  /**
   * Resolves rm as a group invite: a self invite finishes, a join opens the chat by its id, and a
   * failure reports fail. Progress calls pass straight through to the callback.
   */
  private fun joinChat(rm: String) {
    GroupJoinLinkHandler.resolveGroupInvite(rm,
      object : GroupJoinLinkHandler.JoinCallback {
        override fun onSelfInvite() {
          callback.finish()
        }

        override fun onJoined(chatId: String) {
          callback.openChatById(chatId)
        }

        override fun onFailed(errorCode: Int) {
          callback.fail()
        }

        override fun hideProgress() {
          callback.hideProgress()
        }

        override fun showProgress() {
          callback.showProgress()
        }
      })
  }

  companion object {
    private val TAG = SignupLinkHandler::class.java.simpleName

    /**
     * Only the action parameter is checked; rm and token are validated by canHandle.
     */
    fun isSignupUri(uri: Uri): Boolean {
      val action = uri.getQueryParameter("action")
      return "signup" == action
    }
  }
}
