/*
 * Keeps a local list of room participants plus the subset whose waiting status is pending, and
 * republishes every change through separate observable channels. subscribeRoomUsers registers an
 * incremental listener, then asks for the full list. The full result clears and rebuilds both
 * lists, while added, updated and removed batches adjust them in place. Approve and block requests
 * each post a REQUESTING state, then either a COMPLETED state carrying the participants or a
 * FAILED state carrying the error code and message. Clearing the model calls cleanup on the
 * interactor.
 */
package com.belrazo.binder.ui.meet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import resource.Resource
import app.binder.client.ApprovalStatus
import app.binder.model.RosterParticipant
import app.callback.BinderApi2
import app.callback.Callback
import com.belrazo.util.Log
import event.SingleLiveEvent

class LiveMeetingViewModel(private val binderInteractor: BinderApi2) : ViewModel() {
    /**
     * Every participant seen so far. It is filled by the full fetch and by added batches, trimmed
     * by removed batches, and left unchanged by updated batches.
     */
    private val rosters = ArrayList<RosterParticipant>()
    /**
     * Participants whose waiting status is pending. getPendingRosters hands out this same list, so
     * a caller's edits change it here.
     */
    private val pendingRosters = ArrayList<RosterParticipant>()
    private val rostersLiveData = MutableLiveData<List<RosterParticipant>?>()
    /**
     * Receives each non-empty added batch; the result of the full fetch goes to rostersLiveData
     * instead.
     */
    private val waitingRoomEvents = SingleLiveEvent<List<RosterParticipant>?>()
    private val updatedRostersLiveData = MutableLiveData<List<RosterParticipant>?>()
    private val deletedRostersLiveData = MutableLiveData<List<RosterParticipant>?>()
    private val approvalStateLiveData =
        MutableLiveData<Resource<List<RosterParticipant>?>>()
    private val blockStateLiveData = MutableLiveData<Resource<RosterParticipant>>()

    override fun onCleared() {
        super.onCleared()
        binderInteractor.cleanup()
    }


    fun loadBinder(binderId: String) {
        binderInteractor.fetchBinderInfo(binderId, null)
    }

    fun subscribeRoomUsers() {
        // Any batch handled before the full fetch completes is discarded when that fetch clears
        // both lists and rebuilds them from its own result.
        binderInteractor.addSyncListener(object : BinderApi2.PageListener {
            override fun onPagesAdded(list: MutableList<RosterParticipant>?) {
                Log.d(TAG, "onRoomUsersCreated()")
                list?.let {
                    // A null or empty batch changes nothing and posts no event. Entries are
                    // appended without a membership check.
                    if (list.isNotEmpty()) {
                        rosters.addAll(list)
                        list.forEach {
                            if (it.waitingUserStatus == ApprovalStatus.pending) {
                                pendingRosters.add(it)
                            }
                        }
                        waitingRoomEvents.value = list
                    }
                }
            }

            override fun onPagesUpdated(list: MutableList<RosterParticipant>?) {
                Log.d(TAG, "onRoomUsersUpdated()")
                // Moves each entry into or out of the pending subset by its current status, using
                // RosterParticipant equality. Example: starting from pending [A], an update with A
                // approved and C pending leaves [C]. rosters itself is left as is.
                list?.forEach {
                    if (it.waitingUserStatus == ApprovalStatus.pending) {
                        if (!pendingRosters.contains(it)) {
                            pendingRosters.add(it)
                        }
                    } else {
                        if (pendingRosters.contains(it)) {
                            pendingRosters.remove(it)
                        }
                    }
                }
                // Posted even when the batch is null.
                updatedRostersLiveData.value = list
            }

            override fun onPagesRemoved(list: MutableList<RosterParticipant>?) {
                Log.d(TAG, "onRoomUsersDeleted()")
                // Drops each entry from both lists; remove takes out only the first equal match.
                list?.forEach {
                    if (rosters.contains(it)) {
                        rosters.remove(it)
                    }
                    if (pendingRosters.contains(it)) {
                        pendingRosters.remove(it)
                    }
                }
                deletedRostersLiveData.value = list
            }
        })


        binderInteractor.fetchAllPages(object : Callback<List<RosterParticipant>> {
            override fun onCompleted(response: List<RosterParticipant>) {
                Log.d(TAG, "subscribeWaitingRoomUsers() onCompleted")
                rosters.clear()
                pendingRosters.clear()
                rosters.addAll(response)
                // Example: a result of A pending and B approved gives rosters [A, B] and pending
                // [A].
                rosters.forEach {
                    if (it.waitingUserStatus == ApprovalStatus.pending) {
                        pendingRosters.add(it)
                    }
                }
                rostersLiveData.value = response
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "subscribeWaitingRoomUsers() errorCode=$errorCode, message=$message")
                // On failure both lists keep their previous contents, and observers get an empty
                // list rather than null.
                rostersLiveData.value = emptyList()
            }

        })
    }

    fun approveWaitingRoomUsers(rosterList: List<RosterParticipant>) {
        Log.d(TAG, "approveWaitingRoomUsers()")
        // Observers see REQUESTING first, then COMPLETED or FAILED when the callback reports back.
        // Neither list is changed here.
        approvalStateLiveData.value =
            Resource(Resource.Status.REQUESTING)
        binderInteractor.setWaitingRoomUserStatus(rosterList, ApprovalStatus.approved,
            object : Callback<Void> {
                override fun onCompleted(result: Void?) {
                    Log.d(TAG, "approveWaitingRoomUsers() onCompleted")
                    // Completion echoes back the list the caller passed in, not data from the
                    // server.
                    approvalStateLiveData.value =
                        Resource(
                            rosterList,
                            Resource.Status.COMPLETED
                        )
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "approveWaitingRoomUsers() onError, errorCode=$errorCode, message=$message"
                    )
                    approvalStateLiveData.value =
                        Resource(
                            Resource.Status.FAILED,
                            errorCode,
                            message
                        )
                }
            })
    }

    fun blockWaitingRoomUser(sessionRoster: RosterParticipant) {
        Log.d(TAG, "blockWaitingRoomUser()")
        blockStateLiveData.value = Resource(Resource.Status.REQUESTING)
        // The status call takes a list, so the single participant is wrapped in a one-element
        // list.
        val list: MutableList<RosterParticipant> = ArrayList()
        list.add(sessionRoster)
        binderInteractor.setWaitingRoomUserStatus(list, ApprovalStatus.blocked, object : Callback<Void> {
            override fun onCompleted(result: Void?) {
                Log.d(TAG, "blockWaitingRoomUser() onCompleted")
                blockStateLiveData.value =
                    Resource(
                        sessionRoster,
                        Resource.Status.COMPLETED
                    )
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "blockWaitingRoomUser() onError, errorCode=$errorCode, message=$message"
                )
                blockStateLiveData.value = Resource(
                    Resource.Status.FAILED,
                    errorCode,
                    message
                )
            }

        })
    }

    fun getApprovalStateLiveData(): MutableLiveData<Resource<List<RosterParticipant>?>> {
        return approvalStateLiveData
    }

    fun getBlockStateLiveData(): MutableLiveData<Resource<RosterParticipant>> {
        return blockStateLiveData
    }

    fun getRostersLiveData(): MutableLiveData<List<RosterParticipant>?> {
        return rostersLiveData
    }

    /**
     * Returns the internal list itself, not a copy, so it can change whenever a listener or fetch
     * callback runs.
     */
    fun getPendingRosters(): MutableList<RosterParticipant> {
        return pendingRosters
    }

    fun getWaitingRoomEvents(): SingleLiveEvent<List<RosterParticipant>?> {
        return waitingRoomEvents
    }

    fun getDeletedRostersLiveData(): MutableLiveData<List<RosterParticipant>?> {
        return deletedRostersLiveData
    }

    fun getUpdatedRostersLiveData(): MutableLiveData<List<RosterParticipant>?> {
        return updatedRostersLiveData
    }

    companion object {
        private const val TAG = "LiveMeetingViewModel"
    }
}
