/*
 * Routes a link after this handler is chosen. canHandle accepts every URI, and handleLink picks a
 * path based on three checks: whether white-label mode is on, whether an account matches the
 * link's host, and whether that host is a supported domain. Most paths end by calling
 * callback.finish. The exceptions are when no activity is current, or when the switch-account
 * dialog reports expiry or failure. In the dialog path, the relogin and neutral prompts pass their
 * button clicks to onPositiveClick and onNeutralClick. These open the URI in a binder only for the
 * matching button, then finish.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.account.AccountManager
import config.AppConfig
import link.BaseLinkHandler
import app.deeplink.SessionTimeoutManager
import meet.session.ActivityTracker

class BasicLinkHandler(uri: Uri, private val callback: BaseLinkHandler.LinkCallback) : BaseLinkHandler(uri) {
    /**
     * Always returns true, so this handler takes any link passed to it.
     */
    override fun canHandle(): Boolean {
        return true
    }

    override fun handleLink() {
        // WhiteLabel
        if (AppConfig.isWhiteLabelEnabled()) {
            val account =
                AccountManager.getInstance().findAccountByDomainOrAlias(uri.host)
            // No account matches the host. With onboarding enabled, the URI is opened in a binder
            // with false as the second argument; otherwise onboarding starts from the link. Both
            // cases finish.
            if (account == null) {
                if (AppConfig.isOnBoardingEnabled()) {
                    // The user has been logged out all previous accounts
                    MoxoSchemeActivity.openUriInBinder(uri, false)
                } else {
                    MoxoSchemeActivity.startOnBoardingFromLink(uri)
                }
                callback.finish()
            } else {
                // There is an account logged in
                val host = uri.host!!
                // The host has a matching account, and a supported domain needs no further step,
                // so the handler just finishes.
                if (AppConfig.isSupportedDomain(host)) {
                    callback.finish()
                } else {
                    // Show dialog to relogin
                    val activity = ActivityTracker.instance().currentActivity() ?: return
                    AppConfig.showSwitchAccountDialog(activity, account, object : AppConfig.DialogCallback() {
                        override fun onRelogin() {
                            SessionTimeoutManager.hideSessionTimeout()
                            AppConfig.showPositiveDialog(account) { dialog: DialogInterface, which: Int ->
                                onPositiveClick(dialog, which)
                            }
                        }

                        override fun onExpired() {
                            // Only clears the pending URI; the handler is not finished here.
                            AppConfig.setPendingUri(null)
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
                            // A failed dialog is reported as an error, not finished.
                            callback.showError()
                        }
                    })
                }
            }
        } else {
            // Non WhiteLabel
            if (!MepClient.isLinked()) {
                MoxoSchemeActivity.startOnBoardingFromLink(uri)
            }
            callback.finish()
        }
    }

    /**
     * Receives any button of the neutral dialog. Only the neutral button opens the URI, with true
     * as the second argument, but every click finishes the handler.
     */
    private fun onNeutralClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            MoxoSchemeActivity.openUriInBinder(uri, true)
        }
        callback.finish()
    }

    /**
     * Same pattern for the relogin prompt: only the positive button opens the URI, and every click
     * finishes.
     */
    private fun onPositiveClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MoxoSchemeActivity.openUriInBinder(uri, true)
        }
        callback.finish()
    }
}
