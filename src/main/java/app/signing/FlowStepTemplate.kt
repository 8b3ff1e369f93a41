/*
 * Holds a new binder id, view token, transaction, signature file and task, all mutable; the ids
 * default to empty strings and the objects to null.
 */
package app.signing

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity

data class FlowStepTemplate(
        var newBinderId: String? = "",
        var newViewToken: String? = "",
        var newTransaction: BinderTransaction? = null,
        var newSignatureFile: SignatureFile? = null,
        var newTodo: TaskEntity? = null
)
