package app.signing

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity

/**
 * What a workflow step update needs to take its new content from a temp binder: the temp
 * binder's id and view token, and the object edited there (a transaction, a signature file or a
 * to-do).
 */
class SignatureFlowParams(
    val binderId: String?,
    val viewToken: String?,
    val transaction: BinderTransaction? = null,
    val signatureFile: SignatureFile? = null,
    val todo: TaskEntity? = null
)
