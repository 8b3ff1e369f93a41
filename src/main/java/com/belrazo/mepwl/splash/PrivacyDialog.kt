/*
 * Shows a consent dialog for the terms of service and privacy policy links and records agreement
 * in shared preferences. canShowPolicies combines the stored flag from isAlreadyAgreed with
 * hasPolicyLinks, so the dialog is offered only when agreement is not yet stored and both link
 * strings are non-empty. showPolicyDialog builds and shows the dialog, then looks up its buttons
 * and text, so the views are searched only once the layout has been placed in the dialog. Agreeing
 * stores the flag, notifies the meet event listener if one exists, then calls the caller's
 * listener; disagreeing ends the process.
 */
package com.belrazo.mepwl.splash

import android.content.Context
import android.graphics.Paint
import android.os.Process
import android.text.Html
import android.text.Spannable
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepwl.R
import com.belrazo.util.Log
import app.util.SharedPrefsUtils

object PrivacyDialog {

    private const val TAG = "PrivacyDialog"
    private const val SP_KEY_POLICY = "already_agreed_policy"

    @JvmStatic
    fun canShowPolicies(context: Context): Boolean {
        val isAlreadyAgreed = isAlreadyAgreed(context)
        Log.d(TAG, "canShowPolicies: alreadyAgreed={}", isAlreadyAgreed)
        // A stored agreement always yields false; when agreement is not stored, a single empty
        // link also yields false.
        return !isAlreadyAgreed && hasPolicyLinks(context)
    }

    @JvmStatic
    fun hasPolicyLinks(context: Context): Boolean {
        // Both link resources must be non-empty, and an empty one keeps canShowPolicies from
        // offering the dialog.
        return (!TextUtils.isEmpty(context.applicationContext.getString(R.string.terms_service_link))
            && !TextUtils.isEmpty(context.applicationContext.getString(R.string.privacy_policy_link)))
    }

    @JvmStatic
    fun showPolicyDialog(context: Context, listener: View.OnClickListener) {

        val builder = AlertDialog.Builder(
            ContextThemeWrapper(
                context,
                R.style.M3_AlertDialog
            )
        )
        builder.setView(R.layout.dialog_privacy_policy)
        // With cancel disabled, back and outside touches cannot close the dialog, leaving only the
        // two buttons.
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()

        (dialog.findViewById<View>(R.id.button1) as Button?)?.setOnClickListener { v -> onAgreeClick(context, listener, dialog, v) }
        (dialog.findViewById<View>(R.id.button2) as Button?)?.setOnClickListener { v -> onDisagreeClick(dialog, v) }
        (dialog.findViewById<View>(R.id.tv_content) as TextView?)?.apply {
            // Clearing this paint flag keeps plain text from being underlined.
            setPaintFlags(getPaintFlags() and Paint.UNDERLINE_TEXT_FLAG.inv())
            // The format string receives the terms link first and the privacy link second.
            val text = context.getString(
                R.string.privacy_policies,
                context.applicationContext.getString(R.string.terms_service_link),
                context.applicationContext.getString(R.string.privacy_policy_link)
            )
            val sequence = Html.fromHtml(text)
            // The cast needs the parsed result to be a Spannable so that spans can be added to it
            // in place.
            val strBuilder = sequence as Spannable
            val urls = strBuilder.getSpans(0, strBuilder.length, URLSpan::class.java)
            // Links keep working but are drawn without underline.
            for (span in urls) {
                val flag = 0
                // Each added span covers exactly its URLSpan's range and only turns underlining
                // off while drawing.
                strBuilder.setSpan(object : UnderlineSpan() {
                    override fun updateDrawState(tp: TextPaint) {
                        tp.isUnderlineText = false
                    }
                }, strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), flag)
            }
            setText(strBuilder)
            // Without this movement method the URLSpans would render but not respond to taps.
            setMovementMethod(LinkMovementMethod.getInstance())
        }
    }

    private fun onAgreeClick(context: Context, listener: View.OnClickListener, dialog: AlertDialog, v: View) {
        // Storing the flag first means isAlreadyAgreed already returns true when the caller's
        // listener runs.
        SharedPrefsUtils.put(context, SP_KEY_POLICY, true)
        val client = MepClientInternal.getMeetEventListener()
        // When no meet event listener is registered, only the stored flag and the caller's
        // listener take effect.
        client?.onPolicyAgreed()
        listener.onClick(v)
        dialog.dismiss()
    }

    private fun onDisagreeClick(dialog: AlertDialog, v: View) {
        // Disagreeing terminates the app's own process.
        Process.killProcess(Process.myPid())
        dialog.dismiss()
    }

    @JvmStatic
    fun isAlreadyAgreed(context: Context): Boolean {
        return SharedPrefsUtils.get(context, SP_KEY_POLICY, false)
    }

}
