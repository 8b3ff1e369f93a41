/*
 * Gathers the inputs for creating a flow conversation from a template binder, submits them, and
 * reports progress through LiveData. Callers set binder, contacts, members, flowName and
 * description before calling createFlowConversation. That call posts COMMITTING, then either
 * COMMITTED with the new binder or FAILED with an APIError. getAllUserList merges members and
 * contacts into one user list, loading the users of team contacts on a scope that onCleared
 * cancels.
 */
package app.flow

import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.model.GroupMember
import app.binder.model.TeamGroup
import app.callback.Callback
import app.callback.CreateFlowData
import app.callback.ProfileInteractorImpl
import app.callback.TeamManager
import app.callback.WorkflowLibraryInteractorImpl
import app.deeplink.InviteesConverter
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.vo.ContactInfo
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class CreateFlowViewModel : ViewModel() {

    /**
     * A SupervisorJob keeps one failed child from cancelling the others, and cancelling it in
     * onCleared stops pending team loads.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    var binder: UserBinder? = null
    var contacts: List<ContactInfo<*>>? = null
    val members: MutableMap<String, UserBase> = linkedMapOf()
    var flowName = ""
    var description = ""
    /**
     * The value is computed once, so if binder is still null on first access the empty map stays
     * even after binder is set.
     */
    val roleLabels: Map<String, String> by lazy {
        binder?.workflow?.getRoles() ?: mapOf()
    }
    val workflow: String by lazy {
        binder?.workflow?.welcomeMsg ?: ""
    }
    val binderName: String by lazy {
        binder?.workflow?.name ?: ""
    }
    val binderLiveData = MutableLiveData<UserBinder>()
    val errorLiveData = MutableLiveData<APIError>()
    val stateLiveData = MutableLiveData<CommitState>()



    fun createFlowConversation() {
        Log.d("CreateFlowViewModel", "createFlowConversation: ")
        // COMMITTING is posted even when binder is null, and in that case no request is made and
        // no further state is posted.
        stateLiveData.value = CommitState.COMMITTING
        binder?.run {
            WorkflowLibraryInteractorImpl()
                .useTemplate(
                    CreateFlowData(
                        binderId,
                        flowName,
                        this@CreateFlowViewModel.description,
                        this@CreateFlowViewModel.members,
                        InviteesConverter.toInvitees(contacts)
                    ),
                    object : Callback<UserBinder> {

                        // A null result still sets the state to COMMITTED without updating
                        // binderLiveData.
                        override fun onCompleted(binder: UserBinder?) {
                            binder?.run {
                                binderLiveData.value = this
                            }
                            stateLiveData.value = CommitState.COMMITTED
                        }

                        override fun onError(code: Int, message: String?) {
                            stateLiveData.value = CommitState.FAILED
                            errorLiveData.value = APIError(code, message)
                        }
                    })
        }
    }

    fun getAllUserList(callback: Callback<List<UserBase>>) {
        val result = mutableMapOf<String, UserBase>()
        scope.launch {
            // Members go in first, so a contact with the same user id replaces that member's
            // entry.
            members.forEach {
                result[it.value.userId] = it.value
            }
            if (contacts == null) {
                callback.onCompleted(result.values.toList())
                return@launch
            }
            contacts?.forEach {
                when (it.item) {
                    is UserBase -> {
                        val user = it.item as UserBase
                        result[user.userId] = user
                    }
                    is TeamGroup -> {
                        val team = it.item as TeamGroup
                        // Suspends until the team load calls back, and a failed load returns null
                        // and adds nobody.
                        val teamUsers = fetchTeamUsers(team)
                        teamUsers?.forEach { item ->
                            result[item.userId] = item
                        }
                    }

                }
            }

            callback.onCompleted(result.values.toList())
        }
    }


    /**
     * Wraps the callback-based team load in a suspend call, and UserTeamCallback cleans up the
     * TeamManager created for each team.
     */
    private suspend fun fetchTeamUsers(team: TeamGroup): List<GroupMember>? {
        return suspendCancellableCoroutine { continuation ->
            val manager = TeamManager()
            manager.loadBindersByType(team, UserTeamCallback(manager, continuation))
        }
    }

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    fun isCurrentUserMember(): Boolean {
        val currentUserId = ProfileInteractorImpl.getInstance().binderInfo.userId
        val list = members.filter {
            TextUtils.equals(currentUserId, it.value.userId)
        }
        return list.isNotEmpty()
    }

    fun hasMismatchedRoles(): Boolean {
        // Compares only the counts, so 3 role labels with 2 members gives true.
        return roleLabels.size != members.size
    }

    fun isBinderAvailable(): Boolean {
        // A null binder gives false, because null == false is false.
        return binder?.isDeleted == false
    }

    /**
     * Passes TeamManager results into the continuation and releases the manager before resuming,
     * whether the load succeeds or fails.
     */
    class UserTeamCallback(
        private val manager: TeamManager,
        private val continuation: CancellableContinuation<List<GroupMember>?>
    ) : Callback<List<GroupMember>> {

        override fun onCompleted(response: List<GroupMember>) {
            manager.cleanup()
            continuation.resume(response, null)
        }

        override fun onError(code: Int, message: String) {
            manager.cleanup()
            continuation.resume(null, null)
        }

    }
}
