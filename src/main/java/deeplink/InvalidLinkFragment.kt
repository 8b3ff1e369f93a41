/*
 * Shows an invalid-link screen. Its toolbar navigation closes the host activity, and its button
 * opens a mail app addressed to the support address from the current session's config.
 */
package deeplink

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.board.SessionManager
import com.belrazo.binder.ui.util.IntentUtils
import com.belrazo.mepwl.R

class InvalidLinkFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_invalid_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: Toolbar = view.findViewById<Toolbar>(R.id.invalid_link_toolbar)
        // Finishes the whole host activity rather than popping only this fragment.
        toolbar.setNavigationOnClickListener { closeOnBack() }

        view.findViewById<Button>(R.id.invalid_link_button).setOnClickListener{ sendSupportEmail() }
    }

    private fun closeOnBack() {
        activity?.finish()
    }

    /***
     * Open the mail app to write to the support e-mail address.
     *
     */
    private fun sendSupportEmail() {
        // Does nothing when the fragment is detached, when the support address is empty, or when
        // no installed app can handle the mailto: intent. The last case uses
        // IntentUtils.canHandleIntent to avoid starting an activity nobody can handle.
        val hostActivity = activity ?: return
        val supportEmail = SessionManager.getInstance().sessionInfo.config.supportEmail
        if (!TextUtils.isEmpty(supportEmail)) {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:${supportEmail}")
            }
            if (IntentUtils.canHandleIntent(hostActivity, intent)) {
                startActivity(intent)
            }
        }
    }
}
