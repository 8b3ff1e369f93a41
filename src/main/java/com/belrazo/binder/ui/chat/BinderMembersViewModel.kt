/*
 * Exposes a binder's member lists and the status of a backup-user invite as LiveData. Member data
 * arrives only through binderCallback: added events fill members and allMembers, and updated
 * events fill the private membersChanged and allMembers. Within this class, the listener is
 * registered only by stopObservingBinder, which then requests the binder info. When the binder
 * loads, the listener asks for the binders. inviteBackupUser2 publishes REQUESTING, then COMPLETED
 * or FAILED. onCleared hands cleanup to the interactor.
 */
package com.belrazo.binder.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.callback.BinderApi2
import app.callback.Callback
import com.belrazo.binder.model.vo.InviteesVO
import com.belrazo.util.Log
import app.binder.model.BoardUser
import resource.Resource

class BinderMembersViewModel(application: Application, val binderInteractor: BinderApi2) :
    AndroidViewModel(application) {
    val inviteState: MutableLiveData<Resource<Boolean>> = MutableLiveData()
    val members: MutableLiveData<List<BoardUser>> = MutableLiveData()
    private val membersChanged: MutableLiveData<List<BoardUser>> = MutableLiveData()
    val allMembers: MutableLiveData<List<BoardUser>> = MutableLiveData()

    /**
     * Events that are not overridden with a body are ignored. The listener writes LiveData through
     * setValue, which LiveData allows only on the main thread.
     */
    private val binderCallback: BinderApi2.BinderEventListener = object : BinderApi2.BinderEventListener {
        override fun onError2(error: Int, message: String) {}
        override fun onRequestError(error: Int, message: String) {}
        override fun onEntityChanged(boardUser: BoardUser, event: Long) {}

        override fun onEntitiesAddedEvent(list: List<BoardUser>) {
            Log.d("BinderViewModel", "onBinderMembersCreated()")
            members.value = list
            // allMembers is replaced by the latest list from either event and is not merged.
            allMembers.value= list
        }

        override fun onEntitiesRemovedEvent(list: List<BoardUser>) {}

        override fun onEntitiesUpdatedEvent(list: List<BoardUser>) {
            membersChanged.value = list
            allMembers.value = list
        }

        override fun onFailure(error: Int, message: String) {}
        override fun onConnected() {}
        override fun onDisconnected() {}
        override fun onRecordChanged(record: BinderApi2.BinderRecord) {}
        override fun onSyncStarted() {}
        override fun onProgress(total: Int) {}
        override fun onSyncCompleted() {}
        override fun onCleared() {}
        override fun onRefreshed() {}
        override fun onBinderLoadSuccess(isOnline: Boolean) {
            binderInteractor.fetchBinders(null)
        }
    }

    fun inviteBackupUser2(userId: String) {
        Log.d("BinderViewModel", "inviteBackupUser(), userId=" + userId)
        val inviteesVO = InviteesVO()
        inviteesVO.setUserIds(listOf(userId))
        // The pending state is published before the request starts, so observers see REQUESTING
        // first.
        inviteState.value = Resource(Resource.Status.REQUESTING)
        binderInteractor.inviteMembers2(
            inviteesVO, 200, null, false, false, true,
            object : Callback<Void> {
                override fun onCompleted(result: Void?) {
                    Log.d("BinderViewModel", "inviteBackupUser() onCompleted")
                    inviteState.value = Resource(Resource.Status.COMPLETED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        "BinderViewModel",
                        "inviteBackupUser() onError, errorCode=" + errorCode + ", message=" + message
                    )
                    // A failure carries the error code and message so observers can show them.
                    inviteState.value =
                        Resource(Resource.Status.FAILED, errorCode, message)
                }
            })
    }

    /**
     * The listener is registered before fetchBinderInfo, so the events that the fetch triggers
     * reach binderCallback.
     */
    fun stopObservingBinder(binderId: String) {
        binderInteractor.registerListener(binderCallback, null)
        binderInteractor.fetchBinderInfo(binderId, null)
    }

    override fun onCleared() {
        super.onCleared()
        binderInteractor.cleanup()
    }

    companion object
}
