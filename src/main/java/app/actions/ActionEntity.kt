package app.actions

import com.belrazo.binder.model.entity.EntityBase

/**
 * One row of the actions lists: an action object (to-do, transaction, signature file) of a binder
 * with the sequence of the feed that announced it, or a row without entity (type "header",
 * "empty", "guide", "load_more", "bottom").
 */
class ActionEntity(
    val binderId: String? = null,
    val feedSequence: Long? = null,
    val type: String,
    val entity: EntityBase? = null
) {
    private var myTurn = false

    /** Title and item count of a "header" row, title of an "empty" row. */
    var title: String? = null
    var count: Int = 0

    /** Completed rows show their completion time row even without a time. */
    var showCompletedTime: Boolean? = null

    /** The feed sequence, null when unknown. */
    val sequence: Long?
        get() = feedSequence

    fun setMyTurn(myTurn: Boolean) {
        this.myTurn = myTurn
    }

    fun isMyTurn(): Boolean = myTurn

    override fun toString(): String = "ActionEntity(type=$type, binderId=$binderId, entity=$entity)"
}
