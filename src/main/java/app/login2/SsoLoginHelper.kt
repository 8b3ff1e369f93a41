/*
 * Starts SSO login in three steps. buildSsoLoginUri assembles the server's startSSO URL, embedding
 * a return target and, optionally, a meeting link. launchLogin either hands off to LoginNavigator,
 * when running in SDK mode with a linked client, or restarts the onboarding login screen.
 * openSsoUrl stores the chosen URL in preferences, then opens it in the embedded SSO web activity
 * or an external viewer.
 */
@file:JvmName("SsoLoginHelper")

package app.login2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import config.AppConfig
import app.config2.ConfigManager
import app.deeplink.LoginNavigator
import app.util.AppManager
import app.util.SharedPrefsUtils
import com.belrazo.binder.model.entity.SsoOption
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepwl.R
import com.belrazo.mepwl.login.SSOWebActivity
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log

fun buildSsoLoginUri(domain: String, orgId: String, idpId: String, meetingLink: Uri?): Uri? {
    Log.d("GuideToLoginBeforeJoinMeetingFragment", "buildSSOLoginUri() meetingLink={}", meetingLink)
    var serverAndDomain = domain
    if (TextUtils.isEmpty(serverAndDomain)) {
        return null
    }
    if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
        serverAndDomain = "https://$domain"
    }
    val target = StringBuilder()
    target.append("sampleapp://")
    target.append(domain)
    target.append("?action=login")
    // Uri.encode keeps the meeting link's own query characters from splitting the target string;
    // appendQueryParameter then encodes the whole target once more.
    meetingLink?.let {
        target.append("&url=")
        target.append(Uri.encode(meetingLink.toString()))
    }

    val uri = Uri.parse(serverAndDomain).buildUpon()
    uri.appendPath("sp")
        .appendPath("startSSO")
        .appendQueryParameter("type", "android")
        .appendQueryParameter("target", target.toString())
        .appendQueryParameter("idpid", idpId)
        .appendQueryParameter("orgid", orgId)
    return uri.build()
}

fun launchLogin(context: Context, domain: String?, linkBundle: Bundle?,
                ssoOption: SsoOption?, ssoUrl: String?, ssoFlow: Boolean) {
    // Both SDK mode and a linked client are required for the hand-off; otherwise the normal
    // onboarding login runs.
    if (AppConfig.isSdkMode()) {
        if (MepClient.isLinked()) {
            LoginNavigator.startSsoLogin(context, domain, linkBundle, ssoOption, ssoUrl)
            return
        }
    }

    // Open onboarding screens are finished first so the new login intent does not stack on top of
    // an old one.
    AppManager.getInstance().finishActivitiesOf(OnBoardingActivity::class.java)
    val intent = OnBoardingActivity.createLoginIntent(
            context,
            domain,
            null,
            null,
            false,
            ssoFlow,
            ssoOption,
            ssoUrl,
            false)
    linkBundle?.let {
        intent.putExtra("meeting_link_bundle", it)
    }

    context.startActivity(intent)
}

fun openSsoUrl(context: Context, startUrl: Uri?) {
    if (startUrl == null) {
        return
    }
    // The URL is saved before launching so it can be read back later under this key.
    SharedPrefsUtils.put(context, "key_sso_login_url", startUrl.toString())
    if (ConfigManager.getInstance().isEnabled(R.bool.sso_using_embed)) {
        SSOWebActivity.start(context, startUrl);
        return
    }

    val intent = Intent(Intent.ACTION_VIEW, startUrl)
    // If no activity can handle the URL, nothing happens and no error is reported.
    if (DimenUtil.isIntentAvailable(context, intent)) {
        context.startActivity(intent)
    }
}
