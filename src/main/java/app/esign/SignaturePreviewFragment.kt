/*
 * Opens a signature file for signing in a page viewer. The factory copies the caller's bundle into
 * the arguments, and onViewCreated unwraps the Parceler-wrapped BinderFileVO under "BinderFileVO",
 * converts it and passes it to startSignNow.
 */
package app.esign

import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO

import org.parceler.Parcels

class SignaturePreviewFragment : PageViewFragment() {

    companion object Factory {
        fun newInstance(args: Bundle?): SignaturePreviewFragment =
            SignaturePreviewFragment().apply {
                arguments = Bundle().apply { putAll(args) }
            }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Runs after super has built the menu, so updateMenu works on the inflated items.
        updateMenu(true);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fileVo = Parcels.unwrap<BinderFileVO>(arguments?.getParcelable<Parcelable>("BinderFileVO"))
        startSignNow(fileVo.toSignatureFile())
    }

}
