/*
 * Presenter contract for the resend screen, adding one action to resend a member's invitation.
 */
package conversation

import app.binder.model.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.Presenter

interface ResendInvitationPresenterApi : Presenter<ResendInvitationView, UserBinder> {
    fun resendInvitation(member: BoardUser)
}
