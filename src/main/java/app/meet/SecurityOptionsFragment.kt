/*
 * Lets the user pick one of four meeting security types and hands the choice back to the host
 * activity as a result. onCreate reads the starting type and two flags from the arguments.
 * onViewCreated binds the views, wires the row clicks, then syncs the radios and the editable
 * state. Row clicks update securityType and redraw the radios. Unchecking the waiting-room radio
 * may show a one-time recommendation dialog. Back or toolbar Up calls finishWithResult, which puts
 * the type and the dialog flag into the result Intent. Private or password enforcement from the
 * org config, read through SessionManager, overrides the shown selection and locks every option.
 */
package app.meet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.base.BaseActivity2.BackPressInterceptor
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.mepsdk.R
import app.board.SessionManager

/**
 * Serves as its own click listener for the four option rows and as a back-press interceptor, so
 * both back navigation and the toolbar Up button end in finishWithResult.
 */
class SecurityOptionsFragment : BaseFragment(), View.OnClickListener,
    BackPressInterceptor {

    // Security types: 1 = standard, 2 = waiting room, 3 = password, 4 = private
    private var defaultSecurityType = 2
    /**
     * Holds the current selection. It starts from defaultSecurityType and only row clicks change
     * it. It is what finishWithResult returns, even while org enforcement shows a different radio
     * checked.
     */
    private var securityType = 2
    private var isRecurrentMeeting = false
    /**
     * Becomes true once the recommendation dialog has been shown. It is read from the arguments
     * and written back into the result Intent.
     */
    private var hasPoppedUpWaitingRoomRecommended = false

    private lateinit var standardLayout: ConstraintLayout
    private lateinit var waitingRoomLayout: ConstraintLayout
    private lateinit var passwordLayout: ConstraintLayout
    private lateinit var privateLayout: ConstraintLayout

    private lateinit var standardTitle: AppCompatTextView
    private lateinit var waitingRoomTitle: TextView
    private lateinit var passwordTitle: AppCompatTextView
    private lateinit var privateTitle: AppCompatTextView

    private lateinit var standardSubtitle: AppCompatTextView
    private lateinit var waitingRoomSubtitle: TextView
    private lateinit var passwordSubtitle: AppCompatTextView
    private lateinit var privateSubtitle: AppCompatTextView

    private lateinit var standardRb: RadioButton
    private lateinit var waitingRoomRb: RadioButton
    private lateinit var passwordRb: RadioButton
    private lateinit var privateRb: RadioButton

    private lateinit var warningLayout: ConstraintLayout
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If arguments exist but lack this key, the type becomes 1 (standard). With no
            // arguments at all, the field keeps its initializer of 2 (waiting room).
            defaultSecurityType = it.getInt("arg_security_type", 1)
            isRecurrentMeeting = it.getBoolean("is_recurrent_meeting")
            hasPoppedUpWaitingRoomRecommended = it.getBoolean("has_popped_up_waiting_room_recommended")
        }

        securityType = defaultSecurityType
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        // If the host is null or has no support action bar, the ?. calls skip toolbar setup and
        // setHasOptionsMenu. A non-null host that is not an AppCompatActivity makes this cast
        // throw ClassCastException.
        val activity = getHostActivity() as AppCompatActivity?
        activity?.setSupportActionBar(toolbar)
        activity?.supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            setHasOptionsMenu(true)
        }

        standardLayout = view.findViewById(R.id.security_standard)
        standardLayout.setOnClickListener(this)

        waitingRoomLayout = view.findViewById(R.id.security_waiting_room)
        waitingRoomLayout.setOnClickListener(this)

        passwordLayout = view.findViewById(R.id.security_password)
        passwordLayout.setOnClickListener(this)

        privateLayout = view.findViewById(R.id.security_private)
        privateLayout.setOnClickListener(this)

        standardTitle = view.findViewById(R.id.security_standard_title)
        waitingRoomTitle = view.findViewById(R.id.security_waiting_room_title)
        passwordTitle = view.findViewById(R.id.security_password_title)
        privateTitle = view.findViewById(R.id.security_private_title)

        standardSubtitle = view.findViewById(R.id.security_standard_subtitle)
        waitingRoomSubtitle = view.findViewById(R.id.security_waiting_room_subtitle)
        passwordSubtitle = view.findViewById(R.id.security_password_subtitle)
        privateSubtitle = view.findViewById(R.id.security_private_subtitle)

        standardRb = view.findViewById(R.id.security_standard_rb)
        waitingRoomRb = view.findViewById(R.id.rb_security_waiting_room)
        passwordRb = view.findViewById(R.id.security_password_rb)
        privateRb = view.findViewById(R.id.security_private_rb)
        // Only the waiting-room radio has a listener. It also fires on programmatic isChecked
        // changes, which is how updateRadioSelection unchecking it after a standard-row click
        // reaches the recommendation check.
        waitingRoomRb.setOnCheckedChangeListener { buttonView, isChecked ->
            onWaitingRoomCheckedChanged(buttonView, isChecked)
        }

        warningLayout = view.findViewById(R.id.warning_layout)

        // This runs after the listener is attached. If the initial selection unchecks a checked
        // waiting-room radio while securityType is 1, onWaitingRoomCheckedChanged can already run
        // here.
        updateRadioSelection()

        applyEditableState()
    }

    /**
     * Either enforced flag (private or password) locks every option: radios are disabled, rows are
     * unclickable, text is greyed with colorOnDisabled and the warning is shown. Otherwise
     * everything is re-enabled with the normal surface colors and the warning is hidden.
     */
    private fun applyEditableState() {
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isPrivateMeetEnforced() ||
            SessionManager.getInstance().getSessionInfo().getOrgConfig().isPasswordMeetEnforced()
        ) {
            standardRb.isEnabled = false
            waitingRoomRb.isEnabled = false
            passwordRb.isEnabled = false
            privateRb.isEnabled = false

            // setOnClickListener made the rows clickable, so clearing clickability here stops
            // onClick from firing; securityType then cannot change while enforcement holds.
            standardLayout.isClickable = false
            waitingRoomLayout.isClickable = false
            passwordLayout.isClickable = false
            privateLayout.isClickable = false

            standardTitle.setTextColor(MaterialColors.getColor(standardTitle, R.attr.colorOnDisabled))
            waitingRoomTitle.setTextColor(MaterialColors.getColor(waitingRoomTitle, R.attr.colorOnDisabled))
            passwordTitle.setTextColor(MaterialColors.getColor(passwordTitle, R.attr.colorOnDisabled))
            privateTitle.setTextColor(MaterialColors.getColor(privateTitle, R.attr.colorOnDisabled))

            standardSubtitle.setTextColor(MaterialColors.getColor(standardSubtitle, R.attr.colorOnDisabled))
            waitingRoomSubtitle.setTextColor(MaterialColors.getColor(waitingRoomSubtitle, R.attr.colorOnDisabled))
            passwordSubtitle.setTextColor(MaterialColors.getColor(passwordSubtitle, R.attr.colorOnDisabled))
            privateSubtitle.setTextColor(MaterialColors.getColor(privateSubtitle, R.attr.colorOnDisabled))

            warningLayout.visibility = View.VISIBLE
        } else {
            standardRb.isEnabled = true
            waitingRoomRb.isEnabled = true
            passwordRb.isEnabled = true
            privateRb.isEnabled = true

            standardLayout.isClickable = true
            waitingRoomLayout.isClickable = true
            passwordLayout.isClickable = true
            privateLayout.isClickable = true

            standardTitle.setTextColor(MaterialColors.getColor(standardTitle, R.attr.colorOnSurface))
            waitingRoomTitle.setTextColor(MaterialColors.getColor(waitingRoomTitle, R.attr.colorOnSurface))
            passwordTitle.setTextColor(MaterialColors.getColor(passwordTitle, R.attr.colorOnSurface))
            privateTitle.setTextColor(MaterialColors.getColor(privateTitle, R.attr.colorOnSurface))

            standardSubtitle.setTextColor(MaterialColors.getColor(standardSubtitle, R.attr.colorOnSurfaceVariant))
            waitingRoomSubtitle.setTextColor(MaterialColors.getColor(waitingRoomSubtitle, R.attr.colorOnSurfaceVariant))
            passwordSubtitle.setTextColor(MaterialColors.getColor(passwordSubtitle, R.attr.colorOnSurfaceVariant))
            privateSubtitle.setTextColor(MaterialColors.getColor(privateSubtitle, R.attr.colorOnSurfaceVariant))

            warningLayout.visibility = View.GONE
        }
    }

    /**
     * Checks exactly one radio, by priority: private enforcement first, then password enforcement,
     * then securityType. For example, with both flags on, private is checked whatever securityType
     * holds. A securityType outside 1..4 matches no branch and leaves the radios as they were.
     */
    private fun updateRadioSelection() {
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isPrivateMeetEnforced()) {
            standardRb.isChecked = false
            waitingRoomRb.isChecked = false
            passwordRb.isChecked = false
            privateRb.isChecked = true
        } else if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isPasswordMeetEnforced()) {
            standardRb.isChecked = false
            waitingRoomRb.isChecked = false
            passwordRb.isChecked = true
            privateRb.isChecked = false
        } else {
            when (securityType) {
                1 -> {
                    standardRb.isChecked = true
                    waitingRoomRb.isChecked = false
                    passwordRb.isChecked = false
                    privateRb.isChecked = false
                }

                2 -> {
                    standardRb.isChecked = false
                    waitingRoomRb.isChecked = true
                    passwordRb.isChecked = false
                    privateRb.isChecked = false
                }

                3 -> {
                    standardRb.isChecked = false
                    waitingRoomRb.isChecked = false
                    passwordRb.isChecked = true
                    privateRb.isChecked = false
                }

                4 -> {
                    standardRb.isChecked = false
                    waitingRoomRb.isChecked = false
                    passwordRb.isChecked = false
                    privateRb.isChecked = true
                }
            }
        }
    }

    // Recommends the waiting room once when a recurring meeting is switched to standard
    private fun onWaitingRoomCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Trace: a recurring meeting is at type 2 and the user taps the standard row. onClick sets
        // securityType to 1 before updateRadioSelection unchecks this radio, so this check sees 1
        // and shows the dialog. A later switch back to standard shows nothing, because the flag is
        // then true.
        if (!isChecked) {
            if (securityType == 1 &&
                isRecurrentMeeting &&
                !hasPoppedUpWaitingRoomRecommended
            ) {
                showWaitingRoomRecommendedDialog(requireContext())
            }
        }
    }

    private fun showWaitingRoomRecommendedDialog(context: Context) {
        val builder = ColoredAlertDialogBuilder(context)
        builder.setTitle(R.string.Waiting_room_recommended)
            .setMessage(R.string.Anyone_with_the_meeting_link_can_join_all_future_repeated_meeting_from_the_same_link_with_approval)
            .setPositiveButton(R.string.Dismiss, null)
        builder.show()

        // The flag is set as soon as the dialog is shown, not when it is dismissed. It is
        // therefore already true if the screen finishes while the dialog is still open.
        hasPoppedUpWaitingRoomRecommended = true
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.security_standard -> {
                // Each row click only records the type and redraws the radios; nothing reaches the
                // caller until finishWithResult.
                securityType = 1
                updateRadioSelection()
            }

            R.id.security_waiting_room -> {
                securityType = 2
                updateRadioSelection()
            }

            R.id.security_password -> {
                securityType = 3
                updateRadioSelection()
            }

            R.id.security_private -> {
                securityType = 4
                updateRadioSelection()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After finishing, the call still falls through to the superclass, and the
            // superclass's return value is what this method returns.
            android.R.id.home -> finishWithResult()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back and Up both report RESULT_OK, so leaving this screen that way never counts as a cancel.
     * The type goes out under the same key it was read from in the arguments, together with the
     * dialog flag.
     */
    fun finishWithResult() {
        val intent = Intent()
        intent.putExtra("arg_security_type", securityType)
        intent.putExtra("has_popped_up_waiting_room_recommended", hasPoppedUpWaitingRoomRecommended)
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    override fun handleBackPress(): Boolean {
        finishWithResult()
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept in mRootView as well as being returned to the framework.
        mRootView = inflater.inflate(R.layout.fragment_security, container, false)
        return mRootView
    }
}
