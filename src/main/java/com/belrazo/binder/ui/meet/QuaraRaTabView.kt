/*
 * Tab view contract: show and hide progress, finish itself and redraw its tabs.
 */
package com.belrazo.binder.ui.meet

import com.belrazo.binder.ui.base.BaseView

interface QuaraRaTabView : BaseView {

    override fun showProgress()

    override fun hideProgress()

    fun finishView()

    fun refreshTabs()
}
