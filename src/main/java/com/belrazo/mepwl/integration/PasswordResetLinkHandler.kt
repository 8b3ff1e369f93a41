/*
 * Resolves a password-reset link: canHandle accepts action "changepass" with a non-empty token,
 * and handleLink decodes that token against the link's host. A member who is present and not
 * disabled gets the set-new-password screen; anyone else gets the binder list, and the callback is
 * finished either way.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import android.text.TextUtils
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log
import app.callback.Callback
import link.BaseLinkHandler
import link.BaseLinkHandler.LinkCallback
import app.binder.model.GroupMember

class PasswordResetLinkHandler(uri: Uri, mCallback: LinkCallback) : BaseLinkHandler(uri) {

  private val callback = mCallback

  override fun handleLink() {
    val token = mUri.getQueryParameter("token")
    val interactor = InteractorFactory.getInstance().makeLoginInteractor()
    val domain = mUri.host
    interactor.decodeEmailToken(domain, token!!, object : Callback<GroupMember> {
      override fun onCompleted(member: GroupMember?) {
        Log.d("UserLinkHandler", "decodeEmailToken() onCompleted, bizGroupMember={}", member)
        // A null result and a disabled member are treated alike, and both get the same fallback as
        // a decode error.
        if (member == null || member.isDisabled) {
          MoxoSchemeActivity.openBinderList()
        } else {
          MoxoSchemeActivity.openSetNewPassword(mUri.host!!, token)
        }
        // Runs on both branches, so the link flow ends whichever screen was opened.
        callback.finish()
      }

      override fun onError(errorCode: Int, message: String) {
        Log.e("UserLinkHandler", "decodeEmailToken() onError, errorCode={}, message={}",
          errorCode, message)
        MoxoSchemeActivity.openBinderList()
        callback.finish()
      }
    })
  }

  override fun canHandle(): Boolean {
    val action = mUri.getQueryParameter("action")
    val token = mUri.getQueryParameter("token")
    return "changepass" == action && !TextUtils.isEmpty(token)
  }

  companion object {
  }
}
