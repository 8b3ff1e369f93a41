/*
 * Declares what the notifications presenter supplies: lookups for a team, a relation and a
 * relation's binder, plus actions to open a binder transfer, dismiss an entry, refresh the list
 * and hide loading.
 */
package notifications

import app.binder.model.NotificationEntity
import app.binder.model.TeamGroup
import app.binder.model.UserRelation
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.Presenter

interface NotificationsView : Presenter<NotificationView, Void> {
    fun getTeam(teamId: String): TeamGroup?
    fun findRelation(userId: String): UserRelation?
    fun getBinderForRelation(relation: UserRelation): UserBinder?
    fun openBinderTransfer(binder: EntityBase?, entity: NotificationEntity)
    fun dismissNotification(entity: NotificationEntity)
    fun refreshList()
    fun hideLoading()
}
