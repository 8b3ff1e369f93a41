package app.businesscard

import app.binder.model.Group2
import com.belrazo.binder.ui.base.Presenter

/**
 * The data type is Void, so setData is called with null by the fragment.
 */
interface BusinessCardPresenter : Presenter<BusinessCardView, Void> {

    /**
     * Should hide the connect button or not.
     */
    fun shouldHideConnect(): Boolean

    /**
     * Perform the connect.
     */
    fun onConnectClicked()

    /**
     * Get the group info.
     */
    fun getMemberInfo(): Group2

    /**
     * Whether the user already has an account.
     */
    fun hasAccount(): Boolean
}
