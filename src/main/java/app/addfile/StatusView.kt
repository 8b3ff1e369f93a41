package app.addfile

import com.belrazo.binder.ui.base.BaseView

/**
 * A view that shows progress and reports a status code with its message.
 */
interface StatusView:BaseView {
    fun showProgress5()
    fun hideProgress5()
    fun showMessage(statusCode: Int, statusMessage: String?)
}
