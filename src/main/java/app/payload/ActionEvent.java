/*
 * Carries one user action on a binder: what triggered it, an action id and the binder, all fixed
 * at construction. Title, body and folder entity are filled in afterwards through setters and stay
 * null until then.
 */
package app.payload;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * 行为事件
 */
public class ActionEvent {
    /**
     * Fixed at construction; the constructor is the only place that sets source, actionId and
     * binder, and no setters exist for them.
     */
    private Trigger source;
    private UserBinder binder;
    private String title;
    private String body;
    private String actionId;
    /**
     * Null unless setEntity is called; only folder-related triggers would seem to need it, but the
     * code does not enforce that.
     */
    private BinderFolder entity;

    /**
     * 触发条件
     */
    public enum Trigger {
        FEED_CREATED,
        VOICE_MEET_NOW,
        VIDEO_MEET_NOW,
        MEET_SCHEDULED,
        CREATE_FOLDER,
        CREATE_WHITEBOARD,
        CREATE_ACTION_OBJ,
        NAVIGATE_TO_CALL_NOW
    }

    public ActionEvent(Trigger source, String actionId, UserBinder binder) {
        this.source = source;
        this.actionId = actionId;
        this.binder = binder;
    }

    public UserBinder getBinder() {
        return this.binder;
    }

    public BinderFolder getEntity() {
        return this.entity;
    }

    public String getTitle() {
        return this.title;
    }

    public String getBody() {
        return this.body;
    }

    public String getActionId() {
        return this.actionId;
    }

    public Trigger getSource() {
        return this.source;
    }

    public void setEntity(BinderFolder entity) {
        this.entity = entity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
