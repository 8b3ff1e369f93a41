package app.board.helpers;

import com.belrazo.binder.model.entity.BinderTodo;

import app.binder.model.FeedItem;
import com.belrazo.binder.model.entity.BaseTaskEntity;

public final class TodoItemFactory {
    /**
     * The two flow owner ids produce a FeedItem. Any other value, including null, produces a
     * BinderTodo.
     */
    public static BaseTaskEntity createTodoItem(String ownerUserId) {
        if ("pure_flow_todo".equals(ownerUserId) || "flow_todo".equals(ownerUserId)){
            return new FeedItem();
        } else {
            return new BinderTodo();
        }
    }
}
