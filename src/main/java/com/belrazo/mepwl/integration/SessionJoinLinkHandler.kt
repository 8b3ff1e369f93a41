/*
 * Handles a meeting join link: canHandle accepts action "join" (exact case) or "view" (any case)
 * with a non-empty sessioncode. handleLink opens the meeting join screen with that code and
 * finishes, and isLoginOptional returns true.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import android.text.TextUtils
import link.BaseLinkHandler
import link.BaseLinkHandler.LinkCallback

class SessionJoinLinkHandler(uri: Uri, mCallback: LinkCallback) : BaseLinkHandler(uri) {

  private val callback = mCallback

  override fun handleLink() {
    val uri = mUri
    val sessionCode = uri.getQueryParameter("sessioncode")
    MoxoSchemeActivity.openMeetJoin(uri, sessionCode!!)
    callback.finish()
  }

  override fun canHandle(): Boolean {
    val action = mUri.getQueryParameter("action")
    // For example action=VIEW passes but action=JOIN does not.
    if ("join" != action && !"view".equals(action, true)) {
      return false
    }
    return !TextUtils.isEmpty(mUri.getQueryParameter("sessioncode"))
  }

  override fun isLoginOptional(): Boolean {
    return true
  }

  companion object {
    private val TAG = SessionJoinLinkHandler::class.java.simpleName
  }
}
