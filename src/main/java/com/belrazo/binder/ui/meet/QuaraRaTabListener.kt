package com.belrazo.binder.ui.meet

import com.belrazo.mxcb.Tab as QuaraRaTab

/**
 * Clicks on a co-browse tab card: its close button, or the card itself.
 */
interface QuaraRaTabListener {
    fun onTabClose(tab: QuaraRaTab)

    fun onTabClick(tab: QuaraRaTab)
}
