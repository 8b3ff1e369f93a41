/*
 * Turns an assignee-invite callback into a suspended coroutine's result. The continuation resumes
 * with true on completion and false on error, so a failure returns instead of throwing.
 */
package action

import app.callback.Callback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class InviteAssigneesCallback(private val continuation: Continuation<Boolean>) : Callback<Void> {

    override fun onCompleted(response: Void?) {
        Log.d("ActionViewModel", "inviteAssignees: success")
        continuation.resume(true)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "inviteAssignees: errorCode=$errorCode, message=$message")
        continuation.resume(false)
    }
}
