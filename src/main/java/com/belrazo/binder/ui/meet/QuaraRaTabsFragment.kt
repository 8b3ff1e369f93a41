/*
 * Shows the tab list in a two-column grid and passes user actions to the presenter, which calls
 * back through finishView and refreshTabs. The presenter is created and registered for events in
 * onCreate, attached in onViewCreated after the adapter is filled, detached in onDestroyView and
 * cleaned up in onDestroy. Closing the last tab opens a confirmation dialog, and its positive
 * button asks the presenter to quit. The Add menu item opens a page for result, and a successful
 * result closes the host activity.
 */
package com.belrazo.binder.ui.meet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.AppContext
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.common.CommonDialog
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.NavigationUtil
import com.belrazo.mepsdk.R
import com.belrazo.mxcb.Tab as QuaraRaTab

class QuaraRaTabsFragment : BaseFragment(), QuaraRaTabView {

    private lateinit var adapter: QuaraRaTabAdapter
    private lateinit var presenter: QuaraRaTabPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate, which runs once per fragment instance, so the presenter and its
        // event registration outlive any recreation of the view.
        presenter = QuaraRaPresenter(LiveMeetManager.getInst().quaraRaProvider)
        presenter.setData(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_quarara_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (getHostActivity() as AppCompatActivity?)?.apply {
            setSupportActionBar(view.findViewById<Toolbar>(R.id.quarara_tabs_toolbar))
        }
        setHasOptionsMenu(true)
        view.findViewById<RecyclerView>(R.id.quarara_tabs_recycler_view).apply {
            layoutManager = GridLayoutManager(this@QuaraRaTabsFragment.context, 2)
            // Inside apply, a bare adapter assignment sets the RecyclerView's adapter, so also is
            // needed to store the same instance in the fragment's field, which later code reads.
            adapter = QuaraRaTabAdapter(object : QuaraRaTabListener {
                // The count comes from the adapter's current list. With exactly one tab, nothing
                // is removed: the dialog decides, and cancelling keeps the tab.
                override fun onTabClose(tab: QuaraRaTab) {
                    // Closing the last tab ends the whole co-browse session
                    if (this@QuaraRaTabsFragment.adapter.tabs.size == 1) {
                        requestStopQuaraRa()
                    } else {
                        presenter.onTabClosed(tab)
                    }
                }

                override fun onTabClick(tab: QuaraRaTab) {
                    presenter.onTabSelected(tab)
                }
            }).also {
                this@QuaraRaTabsFragment.adapter = it
            }
        }
        // The adapter is filled before attachView, so refreshTabs calls from events can only reach
        // an adapter that is already set up; events that arrive earlier find no view and are
        // dropped.
        adapter.tabs = presenter.tabs
        presenter.attachView(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, presenter callbacks no longer reach the destroyed view, but the event
        // registration stays active until onDestroy.
        presenter.detachView()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.cleanup()
    }

    /**
     * Finishes the whole host activity, not just this fragment, and does nothing when there is no
     * host.
     */
    override fun finishView() {
        getHostActivity()?.finish()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun refreshTabs() {
        // The adapter receives a whole new list, so a full data-set notification is used instead
        // of item-level updates.
        adapter.tabs = presenter.tabs
        adapter.notifyDataSetChanged()
    }

    private fun openUrlPage() {
        val args = Bundle()
        args.putBoolean("open_url", true)
        // The result returns through onActivityResult under INTENT_REQUEST_OPEN_URL_PAGE.
        NavigationUtil.startFragmentForResult(
            getHostActivity(),
            this,
            INTENT_REQUEST_OPEN_URL_PAGE,
            MXStackActivity::class.java,
            StartQuaraRaFragment::class.java.name,
            args
        )
    }

    private fun requestStopQuaraRa() {
        // Without a host activity, no dialog can be built, so the request is dropped silently.
        if (getHostActivity() == null) {
            return
        }
        // This fragment listens to both buttons. The positive click is routed back by tag, so the
        // tag passed to showDialog must match the string checked in onClickPositive.
        CommonDialog.AlertDialogBuilder(getHostActivity())
            .setTitle(R.string.Stop_cobrowsing)
            .setMessage(R.string.Any_unsaved_changes_on_the_webpage_will_be_lost)
            .setPositiveButton(R.string.Stop, this, AppContext.getColor(R.color.warning_red))
            .setNegativeButton(R.string.Cancel, this)
            .let {
                showDialog(it.create(), "stop_co-browse_dialog")
            }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_quarara_tabs, menu)
        val item = menu.findItem(R.id.menu_item_add)
        val title = SpannableString(getString(R.string.Add))
        val span = ForegroundColorSpan(
            MaterialColors.getColor(
                requireContext(),
                R.attr.colorPrimary,
                0
            )
        )
        // The span covers the whole title. If colorPrimary cannot be resolved, MaterialColors
        // falls back to the default of 0 given above.
        title.setSpan(span, 0, title.length, 0)
        item.title = title
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's home button behaves as back and closes the host.
        if (android.R.id.home == id) {
            getHostActivity()?.finish()
            return true
        }
        if (R.id.menu_item_add == id) {
            openUrlPage()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only an OK result closes the host; a cancel returns the user to the tab list.
        if (requestCode == INTENT_REQUEST_OPEN_URL_PAGE && resultCode == Activity.RESULT_OK) {
            //finish activity which started url page
            getHostActivity()?.finish()
        }
    }

    override fun onClickPositive(dialog: CommonDialog?) {
        // Positive clicks from any other dialog are left to the base class.
        if ("stop_co-browse_dialog" == dialog?.tag) {
            presenter.showNoTabs()
        } else
            super.onClickPositive(dialog)
    }

    companion object {
        /**
         * Must be the same value at both the start call and the result check so the result can be
         * matched to its request.
         */
        private const val INTENT_REQUEST_OPEN_URL_PAGE = 219
    }

}
