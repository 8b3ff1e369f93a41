/*
 * These are the display callbacks the presenter calls. Three take nullable lists from transaction
 * entity events, and one takes the filtered, non-null attachment list.
 */
package acknowledge

import com.belrazo.binder.model.entity.TodoEntity
import com.belrazo.binder.ui.base.BaseView

interface AcknowledgeReviewView :BaseView{
    fun showAcknowledged(todoList:MutableList<TodoEntity>?)
    fun showUnacknowledged(todoList:MutableList<TodoEntity>?)
    fun showFlowAttachments(attachmentList: List<TodoEntity>)
    fun showReviewed(todoList:MutableList<TodoEntity>?)
}
