/*
 * Declares view callbacks for showing or hiding import progress and reporting status messages.
 */
package app.addfile

import com.belrazo.binder.ui.base.BaseView

interface StatusView:BaseView {
    fun showImportProgress()
    fun hideImportProgress()
    fun showMessage(statusCode: Int, statusMessage: String?)
}
