/*
 * Turns the team-members-as-individuals invite callback into a coroutine result. Completion
 * resumes the continuation with true and an error resumes it with false after logging.
 */
package action

import app.callback.Callback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class InviteIndividualsCallback(private val continuation: Continuation<Boolean>) : Callback<Void> {

    override fun onCompleted(response: Void?) {
        Log.d("ActionViewModel", "inviteTeamMembersAsIndividual: success")
        continuation.resume(true)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "inviteTeamMembersAsIndividual: errorCode=$errorCode, message=$message")
        continuation.resume(false)
    }

}
