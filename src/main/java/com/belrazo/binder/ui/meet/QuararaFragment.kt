/*
 * Hosts a shared-browsing content view owned by the presenter, with a toolbar of pen, arrow,
 * erase-all and tabs buttons and a picker for who controls the session. onCreate builds a
 * QuararaPresenter and registers it through setData, and onDestroy unregisters it with cleanup.
 * onViewCreated moves the presenter's content view into this layout, wires the buttons and only
 * then attaches itself. onDestroyView detaches it again. Button clicks send tool ids to the
 * presenter and update the highlight locally. Session callbacks come back as showSelectedTool,
 * updateRosterStatus and refreshRosters.
 */
package com.belrazo.binder.ui.meet

import android.content.MutableContextWrapper
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.util.SnackbarUtil
import app.util.UserNameUtil
import com.google.android.material.color.MaterialColors
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.binder.ui.common.CommonDialog
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.mepsdk.R
import core.AppContext
import app.binder.model.RosterParticipant

/**
 * Hosts the co-browse content view and its annotation toolbar. Tool choices go out through the
 * presenter and come back through showSelectedTool, which keeps at most one tool button
 * highlighted.
 */
class QuararaFragment : BaseFragment(), WaitingRoomPresenter {
    private lateinit var presenter: WaitingRoomScreen
    private lateinit var container: CoordinatorLayout
    private lateinit var penButton: ImageView
    private lateinit var arrowButton: ImageView
    private lateinit var eraserButton: ImageView
    private lateinit var tabsButton: ImageView
    private lateinit var presenterGroup: View
    private lateinit var presenterName: TextView
    private lateinit var presenterDropDownImageView: ImageView
    private lateinit var viewerGroup: View
    private lateinit var viewerPresenterName: TextView

    /**
     * The one tool button currently drawn highlighted, or null for none; only updateSelection
     * writes it.
     */
    private var selectedButton: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A new presenter is built on every onCreate; setData(null) registers it with
        // StickyEventManager before any view exists.
        val provider = LiveMeetManager.getInstance().quaraRaProvider
        presenter = QuararaPresenter(provider)
        presenter.setData(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_quarara, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with setData in onCreate and runs after onDestroyView, so the session listener has
        // already been cleared by detachView.
        presenter.cleanup()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The content view belongs to the presenter and outlives this view hierarchy; it must be
        // removed here, because Android's addView throws if a later onViewCreated adds a child
        // that still has a parent.
        container.removeAllViews()

        // Stops session callbacks from reaching views that are being destroyed.
        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val controlGroup = view.findViewById<ViewGroup>(R.id.quarara_control_group)
        val bgColor = SurfaceColors.SURFACE_2.getColor(requireContext())
        controlGroup.setBackgroundColor(bgColor)

        container = view.findViewById(R.id.quarara_content_group)
        penButton = view.findViewById(R.id.quarara_ctrl_pen)
        arrowButton = view.findViewById(R.id.quarara_ctrl_arrow)
        eraserButton = view.findViewById(R.id.quarara_ctrl_eraser)
        tabsButton = view.findViewById(R.id.quarara_ctrl_tabs)
        presenterGroup = view.findViewById(R.id.quarara_presenter_presenter_group)
        presenterName = view.findViewById(R.id.quarara_presenter_presenter_name)
        presenterDropDownImageView = view.findViewById(R.id.quarara_presenter_dropdown)
        viewerGroup = view.findViewById(R.id.quarara_viewer_presenter_group)
        viewerPresenterName = view.findViewById(R.id.quarara_viewer_presenter_name)

        // The content view may have been created before this activity existed; if its context is a
        // MutableContextWrapper, it is re-pointed at the activity now hosting it.
        val contentView = presenter.contentView
        val ctx = contentView.context
        if ((ctx is MutableContextWrapper) && activity != null) {
            ctx.baseContext = activity
        }
        container.removeAllViews()
        val params = CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        container.addView(contentView, params)

        // Pushes the content below the status bar; the cast requires the container's parent to be
        // a ConstraintLayout and throws otherwise.
        val lp = container.layoutParams
        (lp as ConstraintLayout.LayoutParams).topMargin = statusBarHeight
        container.layoutParams = lp

        // Tool ids: 0 none, 1 pen, 2 arrow, 3 erase all
        applyFilter(penButton, false)
        // Clicking the selected pen sends 0 and clears it. With the arrow selected, clicking the
        // pen sends 1, and updateSelection moves the highlight from the arrow to the pen.
        penButton.setOnClickListener { v ->
            presenter.selectTool(if (selectedButton == v) 0 else 1)
            updateSelection(v as ImageView)
        }

        applyFilter(arrowButton, false)
        arrowButton.setOnClickListener { v ->
            presenter.selectTool(if (selectedButton == v) 0 else 2)
            updateSelection(v as ImageView)
        }

        // The eraser is never highlighted; tool 3 is sent only after the confirmation dialog's
        // positive button.
        applyFilter(eraserButton, false)
        eraserButton.setOnClickListener {
            showEraseAllDialog()
        }

        // The tabs button is enabled only while this user controls the session (see
        // updateRosterStatus).
        tabsButton.setOnClickListener {
            DimenUtil.startFragment(activity, MXStackActivity::class.java, QuaraRaTabsFragment::class.java.name, null)
        }

        // The dropdown arrow is flipped while the menu is open; the menu's dismiss listener resets
        // it to 0.
        presenterGroup.setOnClickListener {
            showPresenterMenu()
            presenterDropDownImageView.rotation = 180.0f
        }

        // Attached last, because attachView at once calls updateRosterStatus and later
        // showSelectedTool, and both use the lateinit views assigned above.
        presenter.attachView(this)
    }

    private fun showEraseAllDialog() {
        // Does nothing once the fragment has no activity.
        val ac = activity ?: return
        val builder = CommonDialog.AlertDialogBuilder(ac)
        // The fragment itself receives both button clicks; the tag passed to showDialog is what
        // onClickPositive checks.
        val dialog: CommonDialog = builder.setTitle(R.string.Erase_all_annotations)
            .setMessage(R.string.This_will_erase_annotations_made_by_all_participants_)
            .setPositiveButton(R.string.ERASE_ALL, this, AppContext.getColor(R.color.mxColorDanger))
            .setNegativeButton(R.string.Cancel, this)
            .create()

        super.showDialog(dialog, "erase_all_dialog")
    }

    override fun onClickPositive(dialog: CommonDialog) {
        super.onClickPositive(dialog)

        // Every dialog that uses this fragment as its listener lands here, so only the erase-all
        // tag triggers tool 3.
        if ("erase_all_dialog" == dialog.tag) {
            presenter.selectTool(3)
        }
    }

    private fun showPresenterMenu() {
        val context = requireContext()
        val popup = PopupMenu(context, presenterGroup)
        val menu = popup.menu
        // Each menu item id is its index in this sorted list, and the click listener holds the
        // same list, so item.itemId maps back to the participant that was shown. For example, the
        // self row reads via x_You, and the current controller gets a check-mark prefix.
        val rosterList = presenter.joinedRosters
        val current = presenter.controllingRoster
        val count = rosterList.size
        for (i in 0 until count) {
            val r = rosterList[i]
            val self = r.isMyself
            var name = UserNameUtil.getNameOrDefault(r)
            if (self) {
                name = getString(R.string.x_You, name)
            }
            if (r.participantId == current.participantId) {
                name = "\u2713 $name"
            }
            menu.add(Menu.NONE, i, Menu.NONE, name)
        }
        popup.setOnMenuItemClickListener { item ->
            presenter.transferControl(rosterList[item.itemId])
            true
        }

        popup.setOnDismissListener { presenterDropDownImageView.rotation = 0.0f }
        popup.show()
    }

    /**
     * Read fresh on each use: the top of the window's visible display frame. requireActivity
     * throws if the fragment is detached.
     */
    private val statusBarHeight: Int
        get() {
            val rect = Rect()
            val window = requireActivity().window
            window.decorView.getWindowVisibleDisplayFrame(rect)
            return rect.top
        }

    /**
     * Toggles k. If k is already selected, it is unhighlighted and the selection becomes null.
     * Otherwise the old selection, if any, is unhighlighted, and k is highlighted and stored.
     */
    private fun updateSelection(k: ImageView) {
        if (selectedButton == k) {
            applyFilter(k, false)
            selectedButton = null
        } else {
            if (selectedButton != null) {
                applyFilter(selectedButton!!, false)
            }
            applyFilter(k, true)
            selectedButton = k
        }
    }

    /**
     * Tool 3 (erase all) leaves the selection as it is. Any tool other than 1, 2 or 3 means no tool.
     */
    override fun showSelectedTool(tool: Int) {
        val k = when (tool) {
            1 -> penButton
            2 -> arrowButton
            3 -> return
            else -> null
        }
        // If the state already matches, nothing happens. That makes echoes of this fragment's own
        // selectTool calls harmless.
        if (selectedButton == k) {
            return
        }
        if (k == null) {
            // selectedButton is non-null here, because k == null and selectedButton == null
            // already returned above; passing it to updateSelection clears the highlight.
            updateSelection(selectedButton!!)
        } else {
            // k differs from the current selection, so updateSelection moves the highlight to k.
            updateSelection(k)
        }
    }

    /**
     * manualUpdate is false when called from attachView and true when called from a session
     * message, so a snackbar appears only for a live change of controller.
     */
    override fun updateRosterStatus(roster: RosterParticipant, manualUpdate: Boolean) {
        if (roster.isMyself) {
            tabsButton.isEnabled = true
            presenterName.setText(R.string.You)
            viewerPresenterName.setText(R.string.You)
            if (manualUpdate) {
                SnackbarUtil.showResourceSnackbar(
                    container,
                    R.string.You_are_controlling_cobrowsing,
                    BaseTransientBottomBar.LENGTH_SHORT
                )
            }
        } else {
            tabsButton.isEnabled = false
            val name = UserNameUtil.getNameOrDefault(roster)
            viewerPresenterName.text = name
            presenterName.text = name
            if (manualUpdate) {
                val tips = getString(R.string.x_is_controlling_cobrowsing, name)
                SnackbarUtil.showSnackbar(container, tips, BaseTransientBottomBar.LENGTH_SHORT)
            }
        }

        // The switchable presenter picker shows only when isMeetPresenter. Otherwise the
        // read-only name shows.
        if (presenter.isMeetPresenter) {
            presenterGroup.visibility = View.VISIBLE
            viewerGroup.visibility = View.GONE
        } else {
            presenterGroup.visibility = View.GONE
            viewerGroup.visibility = View.VISIBLE
        }
    }

    override fun refreshRosters() {
        // Called when the session reports it closed; it opens StartQuaraRaFragment with the
        // open_url flag set.
        val arg = Bundle()
        arg.putBoolean("open_url", true)
        DimenUtil.startFragment(activity, MXStackActivity::class.java, StartQuaraRaFragment::class.java.name, arg)
    }

    companion object {
        /**
         * Highlight the view according to the flag
         *
         * @param view highlight view
         * @param flag true: highlight; false: no highlight
         */
        private fun applyFilter(view: ImageView, flag: Boolean) {
            // LightingColorFilter multiplies by black, which zeroes RGB, and then adds the color,
            // so every pixel becomes that solid color while keeping its own alpha. Highlighted
            // shows a surface-colored icon on a primary background; normal shows the reverse.
            val tintFilter: ColorFilter = LightingColorFilter(
                Color.BLACK,
                MaterialColors.getColor(view, R.attr.colorPrimary)
            )
            val bgFilter: ColorFilter = LightingColorFilter(
                Color.BLACK,
                MaterialColors.getColor(view, R.attr.colorSurface)
            )

            if (flag) {
                applyColorFilters(view, bgFilter, tintFilter)
            } else {
                applyColorFilters(view, tintFilter, bgFilter)
            }
        }

        private fun applyColorFilters(
            view: ImageView,
            tintFilter: ColorFilter,
            bgFilter: ColorFilter
        ) {
            view.setColorFilter(tintFilter)
            // Requires the ImageView to have a background drawable; a null background throws here.
            view.background.colorFilter = bgFilter
        }
    }
}
