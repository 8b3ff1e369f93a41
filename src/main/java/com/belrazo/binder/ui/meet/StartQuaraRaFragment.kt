/*
 * Lets the user type a URL and either start a co-browsing session or, when launched with the
 * open_url argument, send the URL through the existing provider as a new tab. The start button is
 * enabled only for non-blank input, and setLoading swaps its label for a spinner while a request
 * runs. One shared callback either finishes the activity with RESULT_OK or maps the error code to
 * an inline URL error, an availability dialog or a generic dialog. The fragment is posted to
 * StickyEventManager while its view exists, and it reacts to two event types.
 */
package com.belrazo.binder.ui.meet

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.common.CommonDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.meetsdk.Callback
import com.belrazo.meetsdk.MeetError
import com.belrazo.meetsdk.MeetingSession
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe
import app.util.UserNameUtil

class StartQuaraRaFragment : BaseFragment() {

    private lateinit var mUrlGroup: TextInputLayout
    private lateinit var mUrlEditText: TextInputEditText
    private lateinit var mStartButton: Button
    private lateinit var mProgressBar: ProgressBar
    /**
     * Mirrors the last setLoading call. The text watcher checks it so that typing cannot re-enable
     * the button while a request is in flight.
     */
    private var loading = false
    /**
     * Read from the open_url argument in onCreate. It picks between sending to the provider and
     * starting a session, and between the Open and Start labels.
     */
    private var openUrl = false
    /**
     * Holds the marker "error_tip_cb_share" when showUnavailableDialog found no specific reason to
     * show, so that event 531 can rerun the check later; otherwise it is empty.
     */
    private var mCacheErrorTip = ""

    companion object {
        private val TAG = StartQuaraRaFragment::class.java.simpleName
    }

    /**
     * On restore, the enabled state is worked out again from the current trimmed text, so a blank
     * field keeps the button disabled after a failed request.
     */
    private fun setLoading(loading: Boolean) {
        this.loading = loading
        if (loading) {
            mStartButton.text = ""
            mStartButton.isEnabled = false
            mProgressBar.visibility = View.VISIBLE
        } else {
            mProgressBar.visibility = View.GONE
            mStartButton.setText(if (openUrl) R.string.Open else R.string.Start)
            mStartButton.isEnabled = !TextUtils.isEmpty(getUrlText())
        }
    }

    private fun showGeneralErrorDialog() {
        Log.d(TAG, "showGeneralErrorDialog")
        val activity = activity ?: return
        UiUtils.showAlertDialog(
            activity,
            R.string.Something_went_wrong,
            R.string.We_were_unable_to_start_co_browsing_Please_try_again,
            R.string.Dismiss,
            null,
            0,
            null,
            false
        )
    }

    private fun showInvalidUrlError() {
        mUrlGroup.error = getString(R.string.Invalid_URL_or_page_doesnt_exist)
        mUrlGroup.isErrorEnabled = true
    }

    /**
     * Picks the message in priority order: file presenting, then screen sharing, then an active
     * co-browse. If none of these holds, no dialog is shown and the marker is cached instead.
     */
    private fun showUnavailableDialog() {
        Log.d(TAG, "showUnavailableDialog")
        var warningText: String
        val manager = LiveMeetManager.getInstance()
        if (manager.isFilePresenting) {
            warningText = getString(R.string.Unable_to_co_browse_while_sharing_files)
        } else if (manager.isScreenSharingStarted) {
            warningText = getString(R.string.Unable_to_co_browse_while_screen_sharing)
        } else if (manager.isQuaraRaActive) {
            warningText = getString(R.string.There_is_already_co_browsing_in_progress)
        } else {
            mCacheErrorTip = "error_tip_cb_share"
            return
        }
        // Clearing the marker before showing the dialog stops a later 531 event from showing it
        // again.
        mCacheErrorTip = ""

        val builder = CommonDialog.AlertDialogBuilder(activity)
        builder.setMessage(warningText)
        builder.setPositiveButton(R.string.OK, this)
        showDialog(builder.create(), "start_co_browsing_warning_dlg")
    }

    private fun showCacheErrorTips() {
        Log.d(TAG, "showCacheErrorTips mCacheErrorTip = {}", mCacheErrorTip)
        if (TextUtils.equals(mCacheErrorTip, "error_tip_cb_share")) {
            showUnavailableDialog()
        }
    }

    /**
     * Trims every character at or below a space from both ends, and null text gives an empty
     * string. For example, "  a.com\n" becomes "a.com".
     */
    private fun getUrlText(): String =
        mUrlEditText.text?.toString()?.trim { it <= ' ' } ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openUrl = arguments?.getBoolean("open_url", false) ?: false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the postSticky call in onViewCreated.
        StickyEventManager.removeSticky(this)
    }

    @Subscribe
    fun onSubscribeEvent(evt: StickyEventManager.QuadEvent) {
        val type = evt.type
        Log.d(TAG, "StartQuaraRaFragment onSubscribeEvent = {}", type)
        when (type) {
            529 -> {
                if (openUrl) {
                    activity?.apply {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                }
            }
            531 -> {
                showCacheErrorTips()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        StickyEventManager.postSticky(this)

        view.findViewById<Toolbar>(R.id.start_quarara_toolbar).apply {
            setTitle(if (openUrl) R.string.New_Cobrowsing_Tab else R.string.Start_Co_Browsing)
            setNavigationOnClickListener {
                activity?.apply {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }
        }

        mUrlGroup = view.findViewById(R.id.start_quarara_url_group)
        mUrlEditText = view.findViewById(R.id.start_quarara_url)
        mStartButton = view.findViewById(R.id.start_quarara_start)
        mProgressBar = view.findViewById(R.id.start_quarara_progress)

        mUrlEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!loading) {
                    // Uses the same trim rule as getUrlText. While loading, the button is left
                    // alone for setLoading to restore.
                    mStartButton.isEnabled = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                }
                // Any edit hides the inline invalid-URL error.
                mUrlGroup.isErrorEnabled = false
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        val callback = object : Callback<Void> {

            // On success, RESULT_OK goes back to the launching activity. If the fragment is no
            // longer attached, nothing happens.
            override fun onCompleted(data: Void?) {
                activity?.apply {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            override fun onFailed(error: MeetError) {
                // Code 2051 shows the inline URL error, 2052 shows the availability dialog, and
                // any other code shows the generic dialog. Loading ends in every case.
                when (error.code) {
                    2051 -> {
                        showInvalidUrlError()
                    }
                    2052 -> {
                        showUnavailableDialog()
                    }
                    else -> {
                        showGeneralErrorDialog()
                    }
                }
                setLoading(false)
            }
        }

        mStartButton.setText(if (openUrl) R.string.Open else R.string.Start)
        mStartButton.setOnClickListener(View.OnClickListener {
            var url = getUrlText()
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://$url"
            }
            // The whole string must match Patterns.WEB_URL. If it does not, only the inline error
            // is shown and no request is sent.
            if (Patterns.WEB_URL.matcher(url).matches()) {
                setLoading(true)
                if (openUrl) {
                    // When no provider is available, the loading state is undone and the click
                    // ends without sending anything.
                    val handler = LiveMeetManager.getInstance().quaraRaProvider ?: run {
                        setLoading(false)
                        return@OnClickListener
                    }
                    handler.sendMessage(url, callback)
                } else {
                    // The session is built from the local roster's display name, the theme's
                    // colorPrimary (0 if it cannot be resolved) and the URL.
                    LiveMeetManager.getInstance().startQuaraRa(
                        MeetingSession.createWithUrl(
                            UserNameUtil.getNameOrDefault(
                                LiveMeetManager.getInstance().myRoster
                            ), MaterialColors.getColor(
                                requireContext(),
                                R.attr.colorPrimary, 0
                            ), url
                        ),
                        callback
                    )
                }
            } else {
                showInvalidUrlError()
            }
        })

        // Focus starts in the URL field so the user can type right away.
        mUrlEditText.requestFocus()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_start_quarara, container, false)
    }
}
