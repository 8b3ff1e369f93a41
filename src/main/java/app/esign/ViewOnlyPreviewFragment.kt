/*
 * Shows a signature file read-only. Arguments are copied and unwrapped as in the signing preview,
 * but the file goes to showSignatureSend, the options menu is emptied, and each page load puts the
 * action panel in view-only mode.
 */
package app.esign

import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO

import org.parceler.Parcels

class ViewOnlyPreviewFragment : PageViewFragment() {

    companion object Factory {
        fun newInstance(args: Bundle?): ViewOnlyPreviewFragment =
            ViewOnlyPreviewFragment().apply {
                arguments = Bundle().apply { putAll(args) }
            }
    }

    override fun onPageLoaded(e: EntityBase?) {
        // Resetting first clears earlier panel state before view-only mode is set; this happens on
        // every page load.
        actionPanel.reset();
        actionPanel.setViewOnly(true);
    }

    override fun onPageCleared() {
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Cleared after super, so no items from the parent menu remain.
        menu.clear();
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fileVo = Parcels.unwrap<BinderFileVO>(arguments?.getParcelable<Parcelable>("BinderFileVO"))
        showSignatureSend(fileVo.toSignatureFile())
    }
}
