/*
 * Callback for a binder deletion that only logs the outcome, so neither success nor error has any
 * other effect.
 */
package action

import app.callback.Callback
import com.belrazo.util.Log

internal class DeleteBinderCallback : Callback<Void> {

    override fun onCompleted(response: Void?) {
        Log.d("ActionViewModel", "deleteBinder: success")
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.d("ActionViewModel", "deleteBinder: errorCode=$errorCode, message=$message")
    }
}
