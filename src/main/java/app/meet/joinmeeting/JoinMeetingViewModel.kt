/*
 * Drives a meeting waiting room screen. Each public action sets its own LiveData to REQUESTING,
 * calls one of the injected interactors or MepClient, and then sets COMPLETED or FAILED from the
 * callback. Loading the waiting room chains the org id lookup, user binder creation and the roster
 * fetch. Joining first reloads the group and then joins anonymously. Observers read the exposed
 * LiveData objects. All status writes use setValue, so every callback must arrive on the main
 * thread. The binder interactor is cleaned up when the ViewModel is cleared.
 */
package app.meet.joinmeeting

import resource.Resource
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.model.Group2
import app.binder.model.RosterParticipant
import app.board.GroupManager
import app.callback.BinderApi2
import app.callback.BinderController
import app.callback.Callback
import app.callback.UserBinderInteractor
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.mepsdk.MepClient
import com.belrazo.sdk.common.ApiCallback
import com.belrazo.util.Log

/**
 * JoinMeeting Waiting Room ViewModel
 */
class JoinMeetingViewModel(
    private val binderInteractor: BinderApi2,
    private val groupManager: GroupManager,
    private val liveMeetManager: LiveMeetManager,
    private val userBindersInteractor: UserBinderInteractor,
    private val myProfileInteractor: BinderController
) : ViewModel() {
    private val waitingRoomUsersState =
        MutableLiveData<Resource<List<RosterParticipant>>>()
    private val waitingRoomUsers = MutableLiveData<List<RosterParticipant>>()
    private val latestWaitingRoomUsers = MutableLiveData<List<RosterParticipant>>()
    private val waitingRoomUserList = MutableLiveData<List<RosterParticipant>>()
    /**
     * Despite its name, this returns the Resource-wrapped roster state written by both fetch
     * methods, not any of the plain list fields above.
     */
    fun getWaitingRoomUserList(): MutableLiveData<Resource<List<RosterParticipant>>> {
        return waitingRoomUsersState
    }

    private val createUserState = MutableLiveData<Resource<Unit>>()
    fun getCreateUserState(): MutableLiveData<Resource<Unit>> {
        return createUserState
    }

    private val leaveState = MutableLiveData<Resource<Unit>>()
    fun getLeaveState(): MutableLiveData<Resource<Unit>> {
        return leaveState
    }

    private val joinState = MutableLiveData<Resource<Unit>>()
    fun getJoinState(): MutableLiveData<Resource<Unit>> {
        return joinState
    }

    private val binderState =
        MutableLiveData<Resource<UserBinder>>()

    /**
     * Tears down binderInteractor when the owning scope ends. createWaitingRoomUser,
     * fetchWaitingRoomUsers and leaveWaitingRoom all go through that interactor.
     */
    override fun onCleared() {
        super.onCleared()
        binderInteractor.cleanup()
    }

    /**
     * Registers the guest in the binder through updateMemberRole with the given name and optional
     * email. createUserState goes to REQUESTING, then to COMPLETED, or to FAILED carrying the
     * error code and message.
     */
    fun createWaitingRoomUser(binderId: String, name: String, email: String?) {
        Log.d(TAG, "createWaitingRoomUser(), binderId=$binderId")
        createUserState.value = Resource(Resource.Status.REQUESTING)
        binderInteractor.updateMemberRole(
            binderId,
            name,
            email,
            object : Callback<Void?> {
                override fun onCompleted(response: Void?) {
                    Log.d(TAG, "createWaitingRoomUser() onCompleted")
                    createUserState.value = Resource(Resource.Status.COMPLETED)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(
                        TAG,
                        "createWaitingRoomUser() errorCode=$errorCode, message=$message"
                    )
                    createUserState.value = Resource(Resource.Status.FAILED, errorCode, message)
                }
            })
    }

    /**
     * Makes sure a user binder exists for the meeting before loading the roster. The steps run in
     * order: fetchOrgId, then createUserBinder with that org id (possibly null) and true, then
     * refreshWaitingRoomUsers. Any error along the way is only logged and still falls through to
     * the refresh, so the roster loads even when an earlier step fails.
     */
    fun fetchLatestWaitingRoomUsers(
        meetingId: String,
        boardId: String,
        binderId: String
    ) {
        Log.v(
            TAG,
            "fetchLatestWaitingRoomUsers(), meetingId=$meetingId, boardId=$boardId, binderId=$binderId"
        )
        // Set here so observers see REQUESTING during the org and binder lookups;
        // fetchWaitingRoomUsers sets it again before its own request.
        waitingRoomUsersState.value = Resource(Resource.Status.REQUESTING)
        myProfileInteractor.fetchOrgId(object : Callback<String?> {
            override fun onCompleted(orgId: String?) {
                userBindersInteractor.createUserBinder(
                    meetingId,
                    boardId,
                    orgId,
                    true,
                    object : Callback<UserBinder?> {
                        override fun onCompleted(response: UserBinder?) {
                            // Stops only when the binder reports the meeting ended. In that case
                            // the state becomes FAILED with code 106 and a null message, and no
                            // roster fetch happens. A null response is treated like a live
                            // meeting.
                            if (response != null && response.isMeetEnded) {
                                waitingRoomUsersState.setValue(
                                    Resource(
                                        Resource.Status.FAILED,
                                        106,
                                        null
                                    )
                                )
                                return
                            }
                            refreshWaitingRoomUsers(binderId)
                        }

                        override fun onError(errorCode: Int, message: String) {
                            Log.w(
                                TAG,
                                "fetchLatestWaitingRoomUsers() onError, errorCode=$errorCode, message=$message"
                            )
                            refreshWaitingRoomUsers(binderId)
                        }
                    })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.w(
                    TAG,
                    "fetchLatestWaitingRoomUsers() onError, errorCode=$errorCode, message=$message"
                )
                refreshWaitingRoomUsers(binderId)
            }
        })
    }

    /**
     * Loads the roster pages for binderId into waitingRoomUsersState. If a callback is given, the
     * same result is then forwarded to it, so the LiveData is always updated before the callback
     * runs.
     */
    fun fetchWaitingRoomUsers(
        binderId: String,
        callback: Callback<List<RosterParticipant>>?
    ) {
        Log.v(TAG, "fetchWaitingRoomUsers(), binderId=$binderId")
        waitingRoomUsersState.value = Resource(Resource.Status.REQUESTING)
        binderInteractor.fetchPages(
            binderId,
            object : Callback<List<RosterParticipant>> {
                override fun onCompleted(response: List<RosterParticipant>) {
                    Log.v(TAG, "fetchWaitingRoomUsers() onCompleted")
                    waitingRoomUsersState.value =
                        Resource(response, Resource.Status.COMPLETED)
                    callback?.onCompleted(response)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.w(
                        TAG,
                        "fetchWaitingRoomUsers() errorCode=$errorCode, message=$message"
                    )
                    waitingRoomUsersState.value =
                        Resource(Resource.Status.FAILED, errorCode, message)
                    callback?.onError(errorCode, message)
                }
            })
    }

    /**
     * Roster fetch with no caller callback, so results arrive only through waitingRoomUsersState.
     */
    fun refreshWaitingRoomUsers(binderId: String) {
        fetchWaitingRoomUsers(binderId, null)
    }

    /**
     * Joins the meeting anonymously with the session code and names. MepClient receives firstname
     * before lastname, the reverse of this method's parameter order.
     */
    fun joinMeeting(
        sessionCode: String, lastname: String?,
        firstname: String?, inviteeName: String?
    ) {
        Log.d(TAG, "joinMeeting(), sessionCode=$sessionCode")
        joinState.value = Resource(Resource.Status.REQUESTING)
        // Built as a Runnable so that both outcomes of the group load share the same join steps.
        val joinAction = Runnable {
            // Meet flags are applied before the join request is sent.
            liveMeetManager.applyMeetFlags(true, false)
            MepClient.joinMeetAnonymously(
                sessionCode,
                firstname,
                lastname,
                inviteeName,
                object : ApiCallback<Void?> {
                    override fun onCompleted(response: Void?) {
                        Log.d(TAG, "joinMeeting() onCompleted")
                        joinState.value = Resource(Resource.Status.COMPLETED)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(
                            TAG,
                            "joinMeeting() onError, errorCode=$errorCode, message=$message"
                        )
                        joinState.value =
                            Resource(Resource.Status.FAILED, errorCode, message)
                    }
                })
        }
        // The group is reloaded first, but its result is ignored. Success and error both go on to
        // join, so a failed group load never blocks joining.
        groupManager.loadGroupFresh(object : Callback<Group2?> {
            override fun onCompleted(response: Group2?) {
                joinAction.run()
            }

            override fun onError(errorCode: Int, message: String) {
                joinAction.run()
            }
        })
    }

    /**
     * Removes the member from the binder through removeMember2, with progress and result reported
     * through leaveState.
     */
    fun leaveWaitingRoom(binderId: String) {
        Log.d(TAG, "leaveWaitingRoom(), binderId=$binderId")
        leaveState.value = Resource(Resource.Status.REQUESTING)
        binderInteractor.removeMember2(binderId, object : Callback<Void?> {
            override fun onCompleted(response: Void?) {
                Log.d(TAG, "leaveWaitingRoom() onCompleted")
                leaveState.value = Resource(Resource.Status.COMPLETED)
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    TAG,
                    "leaveWaitingRoom() errorCode=$errorCode, message=$message"
                )
                leaveState.value = Resource(Resource.Status.FAILED, errorCode, message)
            }
        })
    }

    companion object {
        private const val TAG = "JoinMeetingViewModel"
    }
}
