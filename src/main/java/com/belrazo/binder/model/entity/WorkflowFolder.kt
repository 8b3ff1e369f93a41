/*
 * Exposes a workflow's fields by reading keys through the inherited getString, getInt, getLong and
 * getBoolean, mostly anew on each access. Steps come from the ids under "steps" and are cached per
 * id, so repeated reads return the same WorkflowStep objects. The creator and the template-board
 * check are computed once, on first access. Roles are parsed from a JSON array string into an
 * ordered map from name to label.
 */
package com.belrazo.binder.model.entity

import android.text.TextUtils
import app.binder.model.BoardUser
import app.binder.model.WorkflowStep
import app.board.helpers.CollectionUtils
import org.json.JSONArray

class WorkflowFolder : EntityBase {

    constructor() : super()

    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)

    /**
     * Built once, on first access, from this entity's objectId and the creator value. A later
     * change to that value is not picked up.
     */
    val creator: BoardUser by lazy { BoardUser(objectId, getString("creator")) }

    val status: Int
        get() = getInt("status")

    /** The flow's type (only flows of type 20 have a last step). */
    val type: Int
        get() = getInt("type")

    /** What the step-limit alerts show for the flow: its number of steps. */
    val flowId: Int
        get() = totalSteps

    val accessType: Int
        get() = getInt("access_type")

    val card: Int
        get() = getInt("card")

    /**
     * The ids are read again on every call, but each id seen before reuses its cached
     * WorkflowStep. When CollectionUtils reports the list empty, a new empty list is returned.
     */
    val steps: List<WorkflowStep>
        get() {
            val stepsId = getStringList("steps")
            if (CollectionUtils.isEmpty(stepsId)) {
                return ArrayList()
            }

            return stepsId.map { id ->
                stepCache.getOrPut(id) { WorkflowStep(objectId, id) }
            }
        }

    /**
     * Evaluated only once, so a template_board_id that changes afterwards does not alter the
     * result.
     */
    private val templateBoardEmptyLazy = lazy {
        TextUtils.isEmpty((getString("template_board_id")))
    }

    val isTemplateBoardEmpty: Boolean
        get() = templateBoardEmptyLazy.value

    val name: String
        get() = getString("name")

    val totalSteps: Int
        get() = getInt("total_steps")

    val processedSteps: Int
        get() = getInt("processed_steps")

    val isProcessInParallel: Boolean
        get() = getBoolean("process_in_parallel")

    val createdTime: Long
        get() = getLong("created_time")

    val welcomeMsg: String
        get() = getString("welcome_msg")

    /**
     * Keyed by step id. The code here never removes entries, so the cache grows with each distinct
     * id read.
     */
    private val stepCache = mutableMapOf<String, WorkflowStep>()

    // the JSON result for workflow steps roles like this:
    // "roles": "[{\"name\": \"[[role_name1]]\", \"label\":\"[[role_label1]]\"}, ....]"
    // the key is role name and the value is the role label
    fun getRoles(): Map<String, String> {
        val roles = getString("roles")
        if (!TextUtils.isEmpty(roles)) {
            val map = LinkedHashMap<String, String>()
            // A string that is not valid JSON makes this constructor throw JSONException.
            val rolesJson = JSONArray(roles)
            for (i in 0 until rolesJson.length()) {
                val roleJson = rolesJson.optJSONObject(i)
                // A repeated name keeps its first position but takes the later label. For example,
                // entries named a with labels x and then y leave a mapped to y.
                map[roleJson.optString("name")] = roleJson.optString("label")
            }
            return map
        }

        return emptyMap()
    }

    val lastModifiedTime get() = getLong("last_modified_time")

    val lastUsedTimestamp get() = getLong("last_used_timestamp")
}
