package app.callback

import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBase

/**
 * New workflow step data
 */
data class NewWorkflowStepData(
    val type: Int,
    val name: String,
    val orderNum: Float,
    val assignees: List<UserBase>,
    val tempBinderId: String?,
    val viewToken: String?,
    val actionObj: EntityBase?
)
