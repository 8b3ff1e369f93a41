package deleteaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.account.VerificationListener
import app.callback.ProfileInteractorImpl
import com.belrazo.mepwl.R

/**
 * First screen of deleting one's account: says what deleting means and, on confirm, asks the
 * host (a VerificationListener) to verify the user by a code sent to the user's email, or to the
 * phone number when there is no email.
 */
class PreDeleteAccountFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pre_delete_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_delete_account_continue).setOnClickListener {
            val user = ProfileInteractorImpl.getInstance().currentUser
            val email = user?.email
            (activity as? VerificationListener)?.onVerificationRequested(
                if (email.isNullOrEmpty()) null else email,
                if (email.isNullOrEmpty()) user?.phoneNumber else null,
            )
        }
    }

    object Factory {
        fun create(): PreDeleteAccountFragment = PreDeleteAccountFragment()
    }
}
