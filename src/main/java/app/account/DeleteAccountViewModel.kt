/*
 * Runs account deletion and verification code requests and publishes their progress as Resource
 * values in two LiveData fields. Deletion first raises the account manager's logging-out flag and
 * leaves any live meeting, and only then calls deleteAccount on the auth service; it goes on to
 * deletion whether leaving the meeting succeeds or fails. A failed deletion clears the logging-out
 * flag again, but a successful one leaves it set. Verification requests go to the email or the
 * phone endpoint, depending on which identifier is given.
 */
package app.account

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.model.Group2
import app.board.GroupManager
import app.callback.BinderController
import app.callback.Callback
import app.callback.AuthService
import resource.Resource
import com.belrazo.binder.model.entity.CurrentUser
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.meetsdk.MeetError
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log

class DeleteAccountViewModel(
    private val loginInteractor: AuthService,
    private val profileInteractor: BinderController,
    private val groupManager: GroupManager,
    private val accountManager: AccountManager,
    private val liveMeetManager: LiveMeetManager,
) : ViewModel() {

    /**
     * Each request posts REQUESTING first, then COMPLETED, or FAILED with the error code and
     * message from the callback.
     */
    val deleteResult: MutableLiveData<Resource<Void>> = MutableLiveData()
    val verificationResult: MutableLiveData<Resource<Void>> = MutableLiveData()

    companion object;

    fun getCurrentUser(): CurrentUser {
        return profileInteractor.currentUser
    }

    /**
     * Read from the group manager on every access and not cached.
     */
    val groupObject: Group2
        get() = groupManager.group

    /**
     * Only deleteMyAccount calls this, after any meeting has been handled, so REQUESTING and the
     * logging-out flag are already set.
     */
    private fun doDeleteMyAccount(email: String?, phone: String?, verificationCode: String?) {
        // The verification code is logged as *** or null, while email and phone are logged exactly
        // as given.
        Log.d(
            "AccountViewModel",
            "doDeleteMyAccount(), email=$email, phoneNumber=$phone, code=${if (verificationCode == null) null else "***"}"
        )
        loginInteractor.deleteAccount(
            email,
            phone,
            verificationCode,
            object : Callback<Void> {
                override fun onCompleted(response: Void?) {
                    Log.d("AccountViewModel", "doDeleteMyAccount() onCompleted")
                    deleteResult.value = Resource(Resource.Status.COMPLETED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        "AccountViewModel",
                        "doDeleteMyAccount() onError, errorCode=$errorCode, message=$message"
                    )
                    accountManager.setLoggingOut(false)
                    deleteResult.value = Resource(Resource.Status.FAILED, errorCode, message)
                }
            })
    }

    fun deleteMyAccount(email: String?, phone: String?, verificationCode: String?) {
        Log.d(
            "AccountViewModel",
            "deleteMyAccount(), email=$email, phoneNumber=$phone, code=${if (verificationCode == null) null else "***"}"
        )
        // Published before any asynchronous work, so the observer shows progress at once; the
        // logging-out flag is raised before the meeting is left.
        deleteResult.value = Resource(Resource.Status.REQUESTING)
        accountManager.setLoggingOut(true)
        // The in-progress check is a static call on the class, while leaveMeet is called on the
        // injected instance.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.d("AccountViewModel", "leaveOrEndMeet()")
            liveMeetManager.leaveMeet(object : com.belrazo.meetsdk.Callback<Void?> {
                override fun onCompleted(response: Void?) {
                    Log.d("AccountViewModel", "leaveOrEndMeet() onCompleted")
                    doDeleteMyAccount(email, phone, verificationCode)
                }

                // error may be null, and then the log shows null for both code and message.
                override fun onFailed(error: MeetError?) {
                    Log.w(
                        "AccountViewModel", "leaveOrEndMeet() onError, errorCode="
                                + error?.code + ", message=" + error?.message
                    )
                    doDeleteMyAccount(email, phone, verificationCode)
                }
            })
        } else {
            doDeleteMyAccount(email, phone, verificationCode)
        }
    }

    fun requestVerificationCode(email: String?, phone: String?) {
        Log.d(
            "AccountViewModel",
            "requestVerificationCode(), email=$email, phoneNumber=$phone"
        )
        // One callback serves both the email and phone paths, since both report into
        // verificationResult.
        val callback: Callback<Void> = object : Callback<Void> {
            override fun onCompleted(response: Void?) {
                Log.d("AccountViewModel", "requestVerificationCode() onCompleted")
                verificationResult.value = Resource(Resource.Status.COMPLETED)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    "AccountViewModel",
                    "requestVerificationCode() onError, errorCode=$errorCode, message=$message"
                )
                verificationResult.value = Resource(Resource.Status.FAILED, errorCode, message)
            }
        }
        // Set before the request, so a callback that completes synchronously still leaves
        // COMPLETED or FAILED rather than being overwritten.
        verificationResult.value = Resource(Resource.Status.REQUESTING)
        if (!email.isNullOrEmpty()) {
            loginInteractor.requestEmailVerificationCode(
                null, null, email,
                null, 1, callback
            )
        } else {
            loginInteractor.requestPhoneVerificationCode(
                null, null, phone,
                null, 1, callback
            )
        }
    }
}
