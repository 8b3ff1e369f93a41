package app.callback

import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.model.vo.InviteesVO

/**
 * Create Flow data
 */
data class CreateFlowData(
    val templateId: String,
    val topic: String,
    val welcomeMessage: String,
    val assignedRoles: Map<String, UserBase>,
    val addedViewers: InviteesVO?
)
