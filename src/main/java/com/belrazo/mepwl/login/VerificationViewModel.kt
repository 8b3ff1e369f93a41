/*
 * Requests a verification code through a login interactor taken from InteractorFactory on each
 * call. The single input fills exactly one slot, email when isViaEmail is true and phone number
 * otherwise, and the other is passed as null. The caller's callback receives the result directly.
 */
package com.belrazo.mepwl.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belrazo.sdk.common.impl.InteractorFactory
import app.callback.Callback

class VerificationViewModel(application: Application) : AndroidViewModel(application) {
    fun sendVerificationCode(
        domain: String, emailOrPhoneNum: String,
        isViaEmail: Boolean, callback: Callback<Void>
    ) {
        val phoneNumber = if (isViaEmail) null else emailOrPhoneNum
        val email = if (isViaEmail) emailOrPhoneNum else null
        val interactor = InteractorFactory.getInstance().makeLoginInteractor()
        interactor.requestVerificationCode(domain, phoneNumber, email, callback)
    }
}
