/*
 * Lets the user enter an email address or a phone number, requests a verification code for it, and
 * on success hands the domain, the entered value and the mode flag to the host activity if it
 * implements LoginListener. View references are bound in onViewCreated. Every text edit, phone
 * change or mode toggle recomputes whether Continue is enabled from the field that is currently
 * shown. Continue runs a network check, shows progress and calls the activity-scoped
 * VerificationViewModel with a callback that hides progress and then either reports success or
 * shows an error dialog. The switch's emailMode flag is true while the phone field is visible, and
 * toggleInputMode, getNumber and updateContinueButton all read it that way.
 */
package com.belrazo.mepwl.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.callback.Callback
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber
import app.util.ValidationUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.mepwl.R

class RetrievePortalUrlFragment : BaseFragment() {
    /**
     * Scoped to the activity through requireActivity, so fragments of the same activity share one
     * instance; being lazy, it is first created when submitRetrieval uses it.
     */
    private val viewModel: VerificationViewModel by lazy {
        ViewModelProvider(requireActivity()).get(VerificationViewModel::class.java)
    }

    private lateinit var continueButton: Button
    private lateinit var phoneNumberView: EditPhoneNumberView
    private lateinit var emailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailEdit: TextInputEditText
    /**
     * Set in onCreate, before any view callback can read it, and used both in the request and in
     * onSubmit.
     */
    private lateinit var domain: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        domain = "app" + resources.getString(R.string.moxo_domain_suffix)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_retrieve_portal_url, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set-up toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { v: View -> onNavigationClick(v) }
        emailLayout = view.findViewById(R.id.layout_retrieve_portal_url_email)
        emailEdit = view.findViewById(R.id.et_retrieve_portal_url_email)
        phoneNumberView = view.findViewById(R.id.epnv_retrieve_portal_url)
        emailOrPhoneSwitch = view.findViewById<EmailPhoneNumberSwitch>(R.id.email_phone_number_switch_retrieve_portal_url)
        continueButton = view.findViewById(R.id.btn_retrieve_portal_url_continue)

        // Only onTextChanged does work; rechecking on every keystroke keeps the button in step
        // with the current text.
        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateContinueButton(emailOrPhoneSwitch.emailMode)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        continueButton.setOnClickListener { v: View -> onContinueClick(v) }
        // Stays disabled until a watcher or toggleInputMode finds valid input in the visible
        // field.
        continueButton.isEnabled = false
        emailOrPhoneSwitch.setOnClickListener { v: View -> this.onSwitchClicked(v) }
        emailOrPhoneSwitch.setOnSelectedListener { emailMode: Boolean -> toggleInputMode(emailMode) }
        emailOrPhoneSwitch.visibility = View.VISIBLE
        phoneNumberView.setFragmentManager(parentFragmentManager)
        phoneNumberView.setPhoneNumberWatcher { phoneNumber: PhoneNumber? -> onPhoneNumberChanged(phoneNumber) }
    }

    /**
     * The new flag comes from what is visible: if the email field is shown the flag becomes true,
     * which toggleInputMode treats as showing the phone field; otherwise it becomes false.
     */
    private fun onSwitchClicked(v: View) {
        emailOrPhoneSwitch.emailMode = emailLayout.isShown
    }

    private fun onPhoneNumberChanged(phoneNumber: PhoneNumber?) {
        updateContinueButton(emailOrPhoneSwitch.emailMode)
    }

    private fun onContinueClick(v: View) {
            submitRetrieval()
    }

    private fun onNavigationClick(v: View) {
        V1()?.onBackPressed()
    }

    private fun submitRetrieval() {
        // If the check returns false, submission stops here; the retry lambda goes back through
        // submitAfterPermission into submitRetrieval, so a retry repeats the network check.
        if (!UiUtils.checkNetworkWithRetry(
                context
            ) { submitAfterPermission() }
        ) {
            return
        }

        // Read once, so onSubmit receives the value that was sent even if the field is edited
        // while the request runs; the mode flag, by contrast, is read again when the callback
        // fires.
        val number = getNumber()
        val callback: Callback<Void> = object : Callback<Void> {
            override fun onCompleted(result: Void?) {
                hideProgress()
                val activity = V1()
                // If the activity does not implement LoginListener, success only hides the
                // progress indicator.
                if (activity is LoginListener) {
                    activity.onSubmit(
                        domain,
                        number,
                        emailOrPhoneSwitch.emailMode
                    )
                }
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                hideProgress()
                showError(errorCode, errorMsg)
            }
        }
        showProgress()
        // The switch's emailMode means the phone field is shown (see getNumber); the request
        // takes "via email", so it gets the opposite.
        viewModel.sendVerificationCode(domain, number, !emailOrPhoneSwitch.emailMode, callback)
        val activity = V1()
        // The keyboard is hidden as soon as the request is issued, without waiting for the
        // callback.
        UiUtils.hideSoftKeyboard(activity, emailEdit)
    }

    private fun getNumber(): String {
        return if (emailOrPhoneSwitch.emailMode) phoneNumberView.e164Number else
            emailEdit.text.toString().trim()
    }

    private fun submitAfterPermission() {
        submitRetrieval()
    }

    private fun toggleInputMode(isEmailMode: Boolean) {
        if (isEmailMode) {
            emailLayout.visibility = View.GONE
            phoneNumberView.visibility = View.VISIBLE
        } else {
            phoneNumberView.visibility = View.GONE
            emailLayout.visibility = View.VISIBLE
        }
        updateContinueButton(isEmailMode)
    }

    /**
     * Only the input that matches the mode is validated, so invalid text left in the hidden field
     * does not block Continue.
     */
    private fun updateContinueButton(isEmailMode: Boolean) {
        if (isEmailMode) {
            continueButton.isEnabled = phoneNumberView.isValid
        } else {
            continueButton.isEnabled = isValidEmail()
        }
    }

    /**
     * Trimmed the same way as in getNumber, so the text that is validated is the text that gets
     * sent.
     */
    private fun isValidEmail(): Boolean {
        val email = emailEdit.text.toString().trim()
        return ValidationUtils.isEmail(email)
    }

    /**
     * Starts from a generic title, message and OK button; 413 and 429 replace all three with a
     * Dismiss button, 3000 changes only the title and message when there is no connection, and any
     * other code keeps the generic dialog.
     */
    fun showError(errorCode: Int, errorMsg: String?) {
        var title = R.string.Something_went_wrong
        var message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var positiveBtnText = R.string.OK
        when (errorCode) {
            413 -> {
                title = R.string.Too_Many_Requests
                message =
                    R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                positiveBtnText = R.string.Dismiss
            }
            429 -> {
                title = R.string.Too_many_attempts
                message = R.string.Portal_URL_has_been_temporarily_disabled_for_security_reason
                positiveBtnText = R.string.Dismiss
            }
            3000 -> {
                // When network is down, show a network specific message
                if (!UiUtils.isNetworkConnected(
                        V1()
                    )
                ) {
                    title = R.string.No_Internet_Connection
                    message = R.string.Please_try_again_once_you_have_a_network_connection
                }
            }
        }

        // Built with requireActivity, so it throws if the fragment is no longer attached when the
        // error arrives.
        val dialogBuilder = AlertDialog.Builder(
            requireActivity()
        )
        dialogBuilder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveBtnText, null)
        dialogBuilder.show()
    }

    companion object {
        /**
         * Takes no arguments; the domain is derived from resources in onCreate.
         */
        fun newInstance(): Fragment {
            return RetrievePortalUrlFragment()
        }
    }
}
