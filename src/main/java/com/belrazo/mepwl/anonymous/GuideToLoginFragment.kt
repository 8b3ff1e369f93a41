/*
 * Prompts the user to sign in before joining a meeting, and starts a login flow when the login
 * button is tapped. The tap shows progress and asks the view model for the SSO option of the
 * domain argument. Depending on the resolved type, the callback either opens an SSO URL built from
 * the org id, the identity provider id and the meeting link, or launches the regular login with
 * the stored meeting URI. Errors fall back to the regular login without an option or org id, and
 * progress is hidden on every path.
 */
package com.belrazo.mepwl.anonymous

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.callback.Callback
import com.belrazo.binder.model.entity.SsoOption
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepwl.R
import app.deeplink.PoweredByLogoHelper
import app.deeplink.SsoViewModel
import app.meet.joinmeeting.MeetingLinkUtils
import app.login2.buildSsoLoginUri
import app.login2.launchLogin
import app.login2.openSsoUrl
import ssotype.SsoTypeResolver

/**
 * Guides the user to sign in before joining a meeting.
 */
class GuideToLoginFragment : BaseFragment() {

    companion object {
        fun newInstance(): Fragment {
            return GuideToLoginFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.fragment_guide_to_login_before_join_meeting,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            getHostActivity()?.onBackPressed()
        }
        val loginButton = view.findViewById<Button>(R.id.btn_login)
        val poweredTextView = view.findViewById<ImageView>(R.id.iv_powered_by_belrazo)
        // Both arguments may be absent; a missing domain is passed on as null, except in the SSO
        // branch below.
        val domain = arguments?.getString("domain")
        val uri = arguments?.getParcelable<Uri>("arg_uri")
        // The view model is scoped to this fragment, so it survives configuration changes of this
        // screen.
        val mSSOViewModel =
            ViewModelProvider(
                this,
            )[SsoViewModel::class.java]

        loginButton.setOnClickListener {
            showProgress()
            mSSOViewModel.fetchSsoOption2(domain, object : Callback<SsoOption?> {
                override fun onCompleted(response: SsoOption?) {
                    val type = SsoTypeResolver.resolve(response, true)
                    // Only resolver result 3 takes the SSO URL path. There, response and domain
                    // are asserted non-null and the fragment must still be attached, or the !!
                    // throws.
                    if (type == 3) {
                        val linkUri = MeetingLinkUtils.getMeetingUri(arguments)
                        val oid = mSSOViewModel.orgId
                        val iid = response!!.internalIdpId
                        val loginUri = buildSsoLoginUri(domain!!, oid, iid, linkUri)
                        openSsoUrl(context!!, loginUri)
                    } else {
                        // The incoming meeting URI is forwarded to the login screen under the same
                        // arg_uri key.
                        val extra = Bundle()
                        extra.putParcelable("arg_uri", uri)
                        launchLogin(
                            requireContext(), domain, extra, response,
                            mSSOViewModel.orgId, true
                        )
                    }
                    hideProgress()
                }

                override fun onError(i: Int, s: String?) {
                    val extra = Bundle()
                    extra.putParcelable("arg_uri", uri)
                    launchLogin(
                        requireContext(), domain, extra, null, null,
                        true
                    )
                    hideProgress()
                }
            })
        }
        poweredTextView.setOnClickListener {
            PoweredByLogoHelper.openPoweredByLink(requireContext(), false)
        }
        // On Android 10 and later in dark mode, the logo is swapped for the white variant.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(
                context
            )
        ) {
            poweredTextView.setImageResource(R.drawable.powered_by_belrazo_white)
        }
    }

}
