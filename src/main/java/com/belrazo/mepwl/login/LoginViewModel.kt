/*
 * Drives the login screens through four LiveData states. Each state is set to REQUESTING before an
 * async call, then to COMPLETED or FAILED by that call's callback. Domain lookups use the group
 * manager's cache, and verification codes are requested and checked through the AuthService.
 * Password login sets up the domain, checks connectivity and loads the group fresh before it links
 * the account; EmailLoginCallback or PhoneLoginCallback then writes the final loginState.
 * LiveData.setValue must run on the main thread, so every callback here has to arrive there.
 */
package com.belrazo.mepwl.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.util.Log
import setup.DomainOptions
import app.helper.ConnectionHelper
import app.callback.Callback
import app.callback.AuthService
import app.board.GroupManager
import app.binder.model.Group2
import app.binder.model.GroupMember
import resource.Resource

class LoginViewModel(private val loginInteractor: AuthService, private val groupManager: GroupManager) :
    ViewModel() {
    companion object {
        private const val TAG = "LoginViewModel"
    }

    /**
     * Failures in these states carry an error code and, when given, a message. verifyCodeState
     * carries the code string on success.
     */
    val verificationRequestState = MutableLiveData<Resource<Void>>()
    val verifyCodeState = MutableLiveData<Resource<String>>()
    val loginState = MutableLiveData<Resource<Void>>()
    val domainState = MutableLiveData<Resource<Group2>>()
    fun resolveDomain(domain: String?) {
        val stateFetchDomain = Resource<Group2>(Resource.Status.REQUESTING)
        domainState.value = stateFetchDomain
        // An https scheme is added in front of the bare domain before the cached lookup. On
        // success the loaded Group2 is published; on failure the error code and message are.
        groupManager.loadGroupCached("https://$domain", object : Callback<Group2> {
            override fun onCompleted(group2: Group2?) {
                val stateFetchDomain = Resource<Group2>(group2, Resource.Status.COMPLETED)
                domainState.value = stateFetchDomain
            }

            override fun onError(i: Int, message: String) {
                val stateFetchDomain = Resource<Group2>(Resource.Status.FAILED, i, message)
                domainState.value = stateFetchDomain
            }
        })
    }

    fun loginWithEmail2(
        domain: String?,
        email: String,
        pwd: String,
        clientId: String,
        deviceId: String?,
        cn7UseImagePicker: Boolean,
        appName: String?,
        notesSlim: String?
    ) {
        Log.d(TAG, "loginWithEmail()")
        val stateLogin = Resource<Void>(Resource.Status.REQUESTING)
        loginState.value = stateLogin
        // A null domain skips setup, and the client is used as it stands.
        domain?.let{
            MepClient.setupDomain2(it, DomainOptions.create())
        }
        // The lambda holds the login step given to checkConnection. If the listener reports no
        // connection, loginState fails with the fixed code 3000 and no message. Cancel and start
        // events are ignored.
        ConnectionHelper.checkConnection({
            performEmailLogin(this, email, pwd, clientId, deviceId, cn7UseImagePicker, appName, notesSlim)
        }, object : ConnectionHelper.ConnectionListener {
            override fun onConnectCancelled() {}
            override fun onConnectStarted() {}
            override fun onConnectResult(isConnected: Boolean) {
                if (!isConnected) {
                    loginState.setValue(Resource(Resource.Status.FAILED, 3000))
                }
            }
        }, 100)
    }

    /**
     * Follows the same sequence as loginWithEmail2, but for a phone number, ending in
     * performPhoneLogin and PhoneLoginCallback.
     */
    fun loginWithPhoneNumber2(
        domain: String?,
        phoneNumber: String,
        pwd: String,
        clientId: String,
        deviceId: String?,
        cn7UseImagePicker: Boolean,
        appName: String?,
        notesSlim: String?
    ) {
        Log.d(TAG, "loginWithPhoneNumber()")
        loginState.setValue(Resource(Resource.Status.REQUESTING))
        domain?.let{
            MepClient.setupDomain2(it, DomainOptions.create())
        }
        ConnectionHelper.checkConnection({
            performPhoneLogin(this, phoneNumber, pwd, clientId, deviceId, cn7UseImagePicker, appName, notesSlim)
        }, object : ConnectionHelper.ConnectionListener {
            override fun onConnectCancelled() {}
            override fun onConnectStarted() {}
            override fun onConnectResult(isConnected: Boolean) {
                if (!isConnected) {
                    loginState.setValue(Resource(Resource.Status.FAILED, 3000))
                }
            }
        }, 100)
    }

    fun requestLoginVerificationCode2(
        domain: String?, userInput: String?,
        userName: String?, phoneNumber: String?, isViaEmail: Boolean,
    ) {
        Log.d(TAG, "requestLoginVerificationCode(), domain="+domain+", userId="+userInput+
                ", email="+userName+", phoneNumber="+phoneNumber+", isViaEmail="+isViaEmail)
        // One callback serves both channels. It ends verificationRequestState in COMPLETED, or in
        // FAILED with the returned code and message.
        val callback: Callback<Void> = object : Callback<Void> {
            override fun onCompleted(v: Void?) {
                Log.d(TAG, "requestLoginVerificationCode() onCompleted")
                val stateRequestLoginVerification = Resource<Void>(Resource.Status.COMPLETED)
                verificationRequestState.value = stateRequestLoginVerification
            }

            override fun onError(errCode: Int, errMsg: String?) {
                Log.e(TAG, "requestLoginVerificationCode() onError, errorCode="+errCode+", message="+errMsg)
                val stateRequestLoginVerification = Resource<Void>(
                    Resource.Status.FAILED, errCode, errMsg
                )
                verificationRequestState.value = stateRequestLoginVerification
            }
        }
        val stateRequestLoginVerification = Resource<Void>(Resource.Status.REQUESTING)
        verificationRequestState.value = stateRequestLoginVerification
        // isViaEmail picks the channel. Email sends userName and phone sends phoneNumber; the
        // other of the two is not used. Both calls pass null and 3 in the same positions.
        if (isViaEmail) {
            loginInteractor.requestEmailVerificationCode(domain, userInput, userName, null, 3, callback)
        } else {
            loginInteractor.requestPhoneVerificationCode(domain, userInput, phoneNumber, null, 3, callback)
        }
    }

    fun verifyLoginVerificationCode2(
        domain: String?,
        userInput: String?,
        userName: String?,
        phoneNumber: String?,
        isViaEmail: Boolean,
        code: String
    ) {
        Log.d(TAG, "verifyLoginVerificationCode(), domain="+domain+", userId="+userInput+
                ", email="+userName+", phoneNumber="+phoneNumber+", isViaEmail="+isViaEmail)
        val callback: Callback<GroupMember> = object : Callback<GroupMember> {
            override fun onCompleted(groupMember: GroupMember?) {
                Log.d(TAG, "verifyLoginVerificationCode() onCompleted")
                // The returned GroupMember is discarded, and success publishes the code the user
                // typed.
                val stateVerifyLoginCode = Resource<String>(code, Resource.Status.COMPLETED)
                verifyCodeState.value = stateVerifyLoginCode
            }

            override fun onError(errCode: Int, errMsg: String?) {
                Log.e(TAG, "verifyLoginVerificationCode() onError, errorCode="+errCode+
                        ", message="+errMsg)
                val stateVerifyLoginCode = Resource<String>(Resource.Status.FAILED, errCode, errMsg)
                verifyCodeState.value = stateVerifyLoginCode
            }
        }
        val stateVerifyLoginCode = Resource<String>(Resource.Status.REQUESTING)
        verifyCodeState.value = stateVerifyLoginCode
        // The same channel choice as in requestLoginVerificationCode2 applies: userName goes with
        // email, phoneNumber with phone.
        if (isViaEmail) {
            loginInteractor.verifyEmailVerificationCode(domain, userInput, userName, code, callback)
        } else {
            loginInteractor.verifyPhoneVerificationCode(domain, userInput, phoneNumber, code, callback)
        }
    }

    /**
     * The group is reloaded fresh before linking. If that load fails, no link is attempted and
     * loginState fails with 3000, dropping the load's own code and message. For example, a load
     * error of 500 still reaches observers as 3000.
     */
    private fun performEmailLogin(
        viewModel: LoginViewModel, email: String, pwd: String,
        clientId: String, deviceId: String?, cn7UseImagePicker: Boolean, appName: String?, notesSlim: String?
    ) {
        val emailCallback = EmailLoginCallback(viewModel)
        // viewModel is the instance passed in as this from the connection lambda in
        // loginWithEmail2.
        viewModel.groupManager.loadGroupFresh(object : Callback<Group2> {
            override fun onCompleted(group2: Group2?) {
                MepClientInternal.linkWithEmail2(
                    email, pwd, clientId, deviceId, cn7UseImagePicker,
                    appName, notesSlim, emailCallback
                )
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                viewModel.loginState.setValue(Resource(Resource.Status.FAILED, 3000))
            }
        })
    }

    /**
     * Mirrors performEmailLogin for phone numbers and uses PhoneLoginCallback for the link result.
     */
    private fun performPhoneLogin(
        viewModel: LoginViewModel, phoneNumber: String, pwd: String,
        clientId: String, deviceId: String?, cn7UseImagePicker: Boolean, appName: String?, notesSlim: String?
    ) {
        val phoneNumberCallback = PhoneLoginCallback(viewModel)
        viewModel.groupManager.loadGroupFresh(object : Callback<Group2> {
            override fun onCompleted(group2: Group2?) {
                MepClientInternal.linkWithPhoneNumber2(
                    phoneNumber, pwd, clientId, deviceId, cn7UseImagePicker,
                    appName, notesSlim, phoneNumberCallback
                )
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                viewModel.loginState.setValue(Resource(Resource.Status.FAILED, 3000))
            }
        })
    }
}
