/*
 * Wraps a feed item record and turns its references into typed entity handles. getBaseObject maps
 * the stored base object type code to an entity class and gives that entity the stored id.
 * getBaseObjectFeed keeps one cached BinderFeed for the referenced feed. getEntityCommentCount,
 * getReference and getCard all go through getBaseObject, so each call builds a fresh handle. The
 * remaining getters read single keys.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.BaseTaskEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowFolder;

import util.StringUtils;

public class FeedItem extends BaseTaskEntity {
    /**
     * Zero means the type has not been read yet; a nonzero type read from the record is kept for
     * the object's lifetime.
     */
    private int      mBaseObjectType = 0;
    private BinderFeed mBaseObjectFeed;

    /**
     * Returns null when no base object id is stored, and also when the type code matches none of
     * the branches. Each handle is a new object holding only the id and an object id.
     */
    public EntityBase getBaseObject() {
        String id = super.getString2("base_object");
        if (!StringUtils.isEmpty(id)) {
            EntityBase baseObject = null;
            int bty = this.getBaseObjectType();
            if (bty == 10) {
                baseObject = new BinderMessage();
                baseObject.setId(id);
                baseObject.setObjectId(objectId);
            } else if (bty == 20) {
                baseObject = new BinderPage();
                baseObject.setId(id);
                baseObject.setObjectId(objectId);
            } else if (bty == 30) {
                baseObject = new CommentPosition();
                baseObject.setId(id);
                baseObject.setObjectId(objectId);
            } else if (bty == 40) {
                baseObject = new TaskEntity();
                baseObject.setId(id);
                baseObject.setObjectId(objectId);
            } else if (bty == 50) {
                baseObject = new SignatureFile();
                baseObject.setId(id);
                baseObject.setObjectId(objectId);
            } else if (bty == 60) {
                // A user binder is keyed by the current client's user id rather than by this
                // item's object id.
                baseObject = new UserBinder();
                baseObject.setId(id);
                baseObject.setObjectId(client.getUserId());
            } else if (bty == 70) {
                baseObject = new BinderFile();
                baseObject.setId(id);
                baseObject.setObjectId(objectId);
            } else if (bty == 80) {
                // Transactions are created through BinderTransaction.create with the object id and
                // id, instead of through setters.
                baseObject = BinderTransaction.create(objectId, id);
            } else if (bty == 90) {
                baseObject = new WorkflowFolder();
                baseObject.setId(id);
                baseObject.setObjectId(objectId);
            }

            return baseObject;
        } else {
            return null;
        }
    }

    public int getBaseObjectType() {
        // A stored type of 0 is re-read on every call, because 0 also marks the cache as empty.
        if (mBaseObjectType == 0) {
            this.mBaseObjectType = super.getInt("base_object_type");
        }

        return mBaseObjectType;
    }

    public int getEntityCommentCount() {
        EntityBase baseObject = this.getBaseObject();
        // A page reports its own comment count; any other base object, or none at all, falls back
        // to total_comments. For example, type 20 yields the BinderPage's count, while type 10
        // yields this item's total_comments.
        return baseObject instanceof BinderPage ? ((BinderPage) baseObject).getCommentsCount() : this.getTotalComments();
    }

    /**
     * Returns null for an empty id. It reuses the cached feed while its id matches and rebuilds it
     * when the stored id changes.
     */
    public BinderFeed getBaseObjectFeed() {
        String id = super.getString2("base_object_feed");
        if (!StringUtils.isEmpty(id)) {
            if (mBaseObjectFeed == null || !StringUtils.isEqual(id, mBaseObjectFeed.getId())) {
                this.mBaseObjectFeed = new BinderFeed();
                this.mBaseObjectFeed.setId(id);
                this.mBaseObjectFeed.setObjectId(objectId);
            }
        } else {
            this.mBaseObjectFeed = null;
        }

        return mBaseObjectFeed;
    }

    @Override
    public long getDueDateMillis() {
        return super.getLong("due_date");
    }

    public int getTotalComments() {
        return super.getInt("total_comments");
    }

    public boolean isTodo() {
        return super.getBoolean("flow_is_todo");
    }

    public boolean isBookmarked() {
        return super.getBoolean("is_bookmarked");
    }

    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    @Override
    public String getBinderId() {
        return super.getString2("board_id");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public boolean isValid() {
        return getBoolean("is_valid");
    }

    public boolean isMarked() {
        return getBoolean("is_marked");
    }

    public int getStatus() {
        return getInt("status");
    }

    public String getName() {
        return getString2("name");
    }

    /** The assignee of the item, or null when it has none. */
    public BoardUser getAssignee() {
        String assignee = getString2("assignee");
        // Builds a new BoardUser in this item's object on every call.
        return StringUtils.isEmpty(assignee) ? null : new BoardUser(objectId, assignee);
    }

    /** The object the item refers to (its base object). */
    public EntityBase getReference() {
        return getBaseObject();
    }

    public EntityBase getCard() {
        return getBaseObject();
    }

    public int getEmailSubject() {
        return getInt("email_subject");
    }

    public String getFileNameField() {
        // An empty stored name is reported as null.
        String field = getString2("file_name_field");
        return StringUtils.isEmpty(field) ? null : field;
    }

    public String getNote() {
        return getString2("note");
    }

    public String getDescription() {
        return getString2("description");
    }
}
