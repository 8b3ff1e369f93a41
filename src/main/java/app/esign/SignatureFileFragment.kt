/*
 * Page view that shows the one signature file passed in its arguments and, when the user taps
 * sign, finishes editing and goes back.
 */
package app.esign

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.activity.ComponentActivity
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import org.parceler.Parcels

/**
 * This is the fragment class for signature file
 */
class SignatureFileFragment : PageViewFragment() {

    companion object {

        @JvmStatic
        fun newInstance(args: Bundle?): SignatureFileFragment {
            val arguments = Bundle()
            arguments.putAll(args)
            val fragment = SignatureFileFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears existing entries before the base class builds the menu, then updateMenu(true)
        // runs on the result.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        updateMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Expects a parcelled BinderFileVO under the key BinderFileVO, which newInstance's args
        // must supply.
        val fileVO: BinderFileVO = Parcels.unwrap(arguments?.getParcelable("BinderFileVO"))

        showSignature(fileVO.toSignatureFile())
    }

    override fun onSignClick(view: View?) {
        // Editing is finished before the activity's back navigation runs.
        finishEditing()

        val activity: ComponentActivity? = getComponentActivity()
        activity?.onBackPressed()
    }
}
