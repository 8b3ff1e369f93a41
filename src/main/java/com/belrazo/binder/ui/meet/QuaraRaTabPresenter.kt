/*
 * Presenter contract for the tab view: it supplies the tab list and handles tab close, tab
 * selection and the no-tabs state.
 */
package com.belrazo.binder.ui.meet

import com.belrazo.binder.ui.base.Presenter
import com.belrazo.mxcb.Tab as QuaraRaTab

interface QuaraRaTabPresenter : Presenter<QuaraRaTabView, Void> {

    val tabs: List<QuaraRaTab>

    fun onTabClosed(tab: QuaraRaTab)

    fun onTabSelected(tab: QuaraRaTab)

    fun showNoTabs()
}
