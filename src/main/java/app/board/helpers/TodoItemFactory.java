package app.board.helpers;

import com.belrazo.binder.model.entity.BinderTodo;

import app.binder.model.FeedItem;
import model.TaskEntity;

public final class TodoItemFactory {
    /**
     * The two flow owner ids produce a FeedItem. Any other value, including null, produces a
     * BinderTodo.
     */
    public static TaskEntity createTodoItem(String ownerUserId) {
        if ("pure_flow_todo".equals(ownerUserId) || "flow_todo".equals(ownerUserId)){
            return new FeedItem();
        } else {
            return new BinderTodo();
        }
    }
}
