/*
 * Callbacks the resend presenter uses: confirm success, or re-enable resending after failure.
 */
package conversation

import com.belrazo.binder.ui.base.BaseView

interface ResendInvitationView : BaseView {
    fun showInvitationResent()
    fun setResendEnabled()
}
