/*
 * Reports the result of an email link call to the view model's loginState: COMPLETED on success,
 * or FAILED with the SDK's result code and message on error.
 */
package com.belrazo.mepwl.login

import com.belrazo.sdk.common.ApiCallback
import resource.Resource

class EmailLoginCallback(private val viewModel: LoginViewModel) : ApiCallback<Void?> {
    override fun onCompleted(aVoid: Void?) {
        viewModel.loginState.setValue(Resource(Resource.Status.COMPLETED))
    }

    override fun onError(resultCode: Int, msg: String?) {
        viewModel.loginState.setValue(Resource(Resource.Status.FAILED, resultCode, msg))
    }
}
