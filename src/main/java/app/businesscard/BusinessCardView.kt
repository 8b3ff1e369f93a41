package app.businesscard

import android.app.Activity
import app.binder.model.GroupMember
import com.belrazo.binder.ui.base.BaseView

/**
 * Implemented by the fragment, which checks getHostActivity for null before use; the navigation
 * methods finish the host so back never returns to this card.
 */
interface BusinessCardView : BaseView {

    /**
     * Show the member card
     */
    fun showMemberCard(member: GroupMember, token: String)

    /**
     * Open the binder with the given binder ID
     */
    fun openBinder(binderId: String)

    /**
     * Get the host activity.
     */
    fun getHostActivity(): Activity?

    /**
     * Open the scheme link
     */
    fun openMoxoScheme(domain: String, objectId: String?, itemId: String?, qrToken: String?, isQrCode: Boolean)

    /**
     * Show the error alert for the given result code.
     */
    fun showResultDialog(resultCode: Int)

    /**
     * Start the onboarding flow
     */
    fun startOnBoarding(domain: String, email: String?)

    /**
     * Show the invalid card
     */
    fun showInvalidCard()
}
