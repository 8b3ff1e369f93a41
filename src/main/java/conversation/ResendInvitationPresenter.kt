/*
 * Sends a member's invitation again through the binder repository and reports the outcome to the
 * attached view. setData must precede attachView, since attachView dereferences the repository and
 * binder with !!.
 */
package conversation

import app.binder.model.BoardUser
import app.callback.BinderApi2
import app.callback.BinderRepository
import app.callback.Callback
import util.StringUtils
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.util.Log

class ResendInvitationPresenter : ResendInvitationPresenterApi {
    var view: ResendInvitationView? = null
        private set
    private var api: BinderApi2? = null
    private var binder: UserBinder? = null

    override fun setData(userBinder: UserBinder) {
        binder = userBinder
        api = BinderRepository()
    }

    override fun attachView(view: ResendInvitationView) {
        this.view = view
        // The listener registered here does nothing when the binder loads.
        api!!.addEventListener(ResendCallback())
        api!!.fetchBinderSummary(binder!!, null)
    }

    override fun resendInvitation(member: BoardUser) {
        // A non-empty email selects "email" delivery, otherwise "sms"; an empty email, for
        // instance, gives "sms".
        val delivery_type = if (!StringUtils.isEmpty(member.email)) "email" else "sms"
        api!!.renameBinder2(member.id, delivery_type, object : Callback<Void> {
            override fun onCompleted(result: Void?) {
                view?.showInvitationResent()
            }

            // Failures are logged and the button re-enabled so the user can retry.
            override fun onError(errorCode: Int, errorMsg: String?) {
                Log.e("ResendInvitationPresenter", "errorCode = $errorCode message = $errorMsg")
                view?.setResendEnabled()
            }

        })
    }

    override fun detachView() {
        view = null
    }

    /**
     * After cleanup the repository is gone, so resendInvitation would throw on api!!.
     */
    override fun cleanup() {
        api?.cleanup()
        api = null
    }

    class ResendCallback : BinderApi2.NoOpBinderEventListener() {
        override fun onBinderLoadSuccess(online: Boolean) {

        }
    }

    companion object
}
