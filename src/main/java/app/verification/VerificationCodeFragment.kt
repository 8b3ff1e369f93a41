/*
 * Shows a screen where the user picks email or SMS for a login verification code, then asks a
 * shared login view model to send it. The fragment arguments supply the shown email and phone
 * number, the preselected option and the values sent with the request. Change listeners on the two
 * radio buttons keep them mutually exclusive. The view model's request state then drives a
 * progress indicator, an error dialog or a hand-off to the host activity. Views are bound in
 * onViewCreated before the observer starts, so the lateinit fields are set before any callback
 * reads them.
 */
package app.verification

import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import resource.Resource
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepwl.R
import com.belrazo.mepwl.login.LoginViewModel
import com.belrazo.mepwl.login.LoginViewModelFactory

class VerificationCodeFragment : BaseFragment() {
    /**
     * Scoped to the activity, so this fragment shares one LoginViewModel instance with anything
     * else in that activity that uses it; first use must come after the fragment is attached,
     * since requireActivity throws otherwise.
     */
    private val viewModel: LoginViewModel by lazy {
        ViewModelProvider(requireActivity(), LoginViewModelFactory()).get(LoginViewModel::class.java)
    }

    companion object Factory {
        /**
         * The bundle should hold "domain", "user_id", "displayed_email", "displayed_phone_number"
         * and "is_phone_number_primary", which onViewCreated and the send button read later.
         */
        fun newInstance(args: Bundle): Fragment {
            val fragment = VerificationCodeFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mEmailSubtitleTv: TextView
    private lateinit var mSMSSubtitleTv: TextView
    private lateinit var mEmailRadioBtn: RadioButton
    private lateinit var mSMSRadioBtn: RadioButton


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_send_login_verification_code,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            getHostActivity()?.onBackPressed()
        }

        mEmailSubtitleTv = view.findViewById(R.id.tv_email_item_subtitle)
        mEmailRadioBtn = view.findViewById<RadioButton>(R.id.radio_btn_email_item)

        mSMSSubtitleTv = view.findViewById(R.id.tv_sms_item_subtitle)
        mSMSRadioBtn = view.findViewById<RadioButton>(R.id.radio_btn_sms_item)

        val emailIcon = view.findViewById<ImageView>(R.id.iv_email_item_icon)
        val smsIcon = view.findViewById<ImageView>(R.id.iv_sms_item_icon)
        // Both icons get the same drawable instance, so they share its state.
        val iconBackground = createIconBackground()
        emailIcon.background = iconBackground
        smsIcon.background = iconBackground


        //set the click for btn send
        view.findViewById<Button>(R.id.btn_send).setOnClickListener {
            // Arguments are read again on every click; requireArguments throws if the fragment has
            // no bundle, and a missing key yields null, which is passed on to the request as is.
            val domain = requireArguments().getString("domain")
            val userId = requireArguments().getString("user_id")
            val email = requireArguments().getString("displayed_email")
            val phoneNumber = requireArguments().getString("displayed_phone_number")
            val isEmailSelected = mEmailRadioBtn.isChecked
            viewModel.requestLoginVerificationCode2(
                domain,
                userId,
                email,
                phoneNumber,
                isEmailSelected
            )
        }


        //set listener for radio buttons, make them mutually exclusive
        mEmailRadioBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            mSMSRadioBtn.isChecked = isChecked.not()
        }

        // Checking either button sets the other to the opposite state. That second change sets the
        // first button to the state it already has, which does not fire its listener again, so the
        // exchange stops after one round.
        mSMSRadioBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            mEmailRadioBtn.isChecked = isChecked.not()
        }


        arguments?.let {

            mEmailSubtitleTv.text = it.getString("displayed_email")

            mSMSSubtitleTv.text = it.getString("displayed_phone_number")

            //Default value
            mEmailRadioBtn.isChecked = !it.getBoolean("is_phone_number_primary")

            // A missing "is_phone_number_primary" key reads as false, so email is preselected by
            // default; setting both buttons here also runs the listeners above.
            mSMSRadioBtn.isChecked = it.getBoolean("is_phone_number_primary")
        }

        observeVerificationRequestState()
    }

    private fun createIconBackground(): Drawable {
        // RoundRectShape takes eight radii, an x and a y for each of the four corners, so every
        // entry gets the same 4dp value.
        val outer = FloatArray(8) {
            DimenUtil.dpToPx(requireContext(), 4.0f).toFloat()
        }
        // Null inset and inner radii give a solid rounded rectangle with no hole.
        val roundRectShape = RoundRectShape(outer, null, null)
        return ShapeDrawable(roundRectShape).apply {
            // Multiplying by black zeroes the shape's own color, and the primary color is then
            // added, so the shape is painted in the theme's primary color.
            colorFilter = LightingColorFilter(
                Color.BLACK,
                MaterialColors.getColor(
                    requireContext(),
                    androidx.appcompat.R.attr.colorPrimary,
                    "No primary color"
                )
            )
            // An alpha of 0x1a is 26 out of 255, about 10% opacity, which gives a faint tinted
            // backdrop.
            alpha = 0x1a
        }
    }

    fun showError(status: Int, message: String?) {
        val builder = AlertDialog.Builder(requireActivity())

        // These generic texts stay in place for any status not matched below; the message argument
        // is never displayed.
        var title = R.string.Something_went_wrong
        var description = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var okBtn = R.string.OK

        when (status) {
            413 -> {
                title = R.string.Too_Many_Requests
                description =
                    R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                okBtn = R.string.Dismiss
            }
            429 -> {
                title = R.string.Too_many_attempts
                description =
                    R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons
                okBtn = R.string.Dismiss
            }
            // For status 3000 the texts change only when no network connection is found; with a
            // connection the generic texts remain.
            3000 -> {
                if (!UiUtils.isNetworkConnected(getHostActivity())) {
                    title = R.string.No_Internet_Connection
                    description = R.string.Please_try_again_once_you_have_a_network_connection
                }

            }

        }

        // Because the dialog is not cancelable, back presses and outside touches do not close it;
        // only the button, which has no listener, dismisses it.
        builder.setTitle(title)
            .setMessage(description)
            .setPositiveButton(okBtn, null).setCancelable(false)
        builder.show()
    }


    override fun onStart() {
        super.onStart()
    }

    private fun observeVerificationRequestState() {
        viewModel.verificationRequestState.observe(viewLifecycleOwner) {
            // Null emissions are ignored, which leaves the progress indicator as it was.
            if (it == null) return@observe
            when (it.getStatus()) {
                Resource.Status.REQUESTING -> {
                    showProgress()
                }
                // On success the host is told to proceed, with true as the first flag and the
                // current email choice as the second; a host that does not implement
                // VerificationView is skipped without error.
                Resource.Status.COMPLETED -> {
                    hideProgress()
                    (getHostActivity() as? VerificationView)?.selectDelivery(true, mEmailRadioBtn.isChecked)
                }
                Resource.Status.FAILED -> {
                    hideProgress()
                    showError(it.getCode(), it.getMessage())
                }
                else -> {
                    hideProgress()
                }
            }
        }
    }
}
