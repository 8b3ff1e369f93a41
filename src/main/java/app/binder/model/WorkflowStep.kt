package app.binder.model

import android.text.TextUtils
import app.board.helpers.CollectionUtils
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile

/**
 * Read-only view over the step's stored properties; every getter reads its key again on each
 * access.
 */
class WorkflowStep : EntityBase {
    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)
    constructor() : super("", "")

    val assignees: List<BoardUser>
        get() {
            val ids = getStringList("assignees")
            if (CollectionUtils.isEmpty(ids)) return emptyList()
            // Each assignee id becomes a BoardUser carrying this step's object id; a missing or
            // empty list gives an empty list, never null.
            return ids.map { BoardUser(objectId, it) }
        }
    val orderNumber: Float
        get() = getFloat("order_number", Float.MAX_VALUE)
    val type: Int
        get() = getInt("type")
    val status: Int
        get() = getInt("status")
    val tmpBoardId: String
        get() = getString2("tmp_board_id")
    val tmpBoardViewToken: String
        get() = getString2("tmp_board_view_token")
    /** The view token of the step's temporary board. */
    val viewToken: String
        get() = tmpBoardViewToken
    /** The board the step belongs to (its object id). */
    val boardId: String?
        get() = objectId
    val itemId: String?
        get() = id

    /** The id of the flow (workflow) the step is in. */
    fun getFlowId(): String = workflow

    /** A step added here and not yet saved (a mock id). */
    fun isLocal(): Boolean = isMock
    val workflow: String
        get() = getString2("workflow")

    /** The id of the workflow (flow) the step belongs to (= workflow). */
    val workflowId: String
        get() = getString2("workflow")
    val isDeleted: Boolean
        get() = getBoolean("is_deleted")
    val createdTime: Long
        get() = getLong("created_time")
    val name: String
        get() = getString2("name")

    // The step type decides which entity the base object id refers to.
    val baseObject: EntityBase? get() {
        val baseId = getString2("base_object")
        // An empty base id returns null without checking the type, as does any type other than 30,
        // 40, 41, 50 or 60.
        if (!TextUtils.isEmpty(baseId)) {
            when (type) {
                30, 40, 41 -> {
                    return BinderTransaction().apply {
                        setId(baseId)
                        setObjectId(this@WorkflowStep.objectId)
                    }
                }

                50 -> {
                    return SignatureFile().apply {
                        setId(baseId)
                        setObjectId(this@WorkflowStep.objectId)
                    }
                }

                60 -> {
                    return BinderTodo().apply {
                        setId(baseId)
                        setObjectId(this@WorkflowStep.objectId)
                    }
                }
            }
        }
        return null
    }

    val baseObjectName: String get() {
        // Each cast matches the entity getBaseObject builds for the same type; no base object
        // yields an empty string.
        return baseObject?.let {
            when (type) {
                30, 40, 41 -> {
                    (it as BinderTransaction).title
                }

                50 -> {
                    (it as SignatureFile).name
                }

                60 -> {
                    (it as BinderTodo).name
                }

                else -> ""
            }
        } ?: ""
    }
}
