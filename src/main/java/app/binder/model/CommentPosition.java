/*
 * Reads a positioned comment's index and x/y coordinates from its message record, and exposes its
 * thread as a FeedItem built from the stored flow id.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.BinderMessage;

public class CommentPosition extends BinderMessage {
    public CommentPosition() {
    }

    /**
     * The stored long is narrowed to int, so values outside the int range wrap around.
     */
    public int getPositionCommentIndex() {
        return (int) super.getLong("position_comment_index");
    }

    public int getX() {
        return (int) super.getLong("x");
    }

    public int getY() {
        return (int) super.getLong("y");
    }

    public int getIndex() {
        return getPositionCommentIndex();
    }

    /** The comment's thread, as BinderFeed.getFlow reads it; null when it has none. */
    public FeedItem getFlow() {
        String flowId = super.getString2("flow");
        if (flowId == null || flowId.isEmpty()) {
            return null;
        }
        // A new FeedItem is built on every call and shares this comment's object id.
        FeedItem flow = new FeedItem();
        flow.setId(flowId);
        flow.setObjectId(objectId);
        return flow;
    }
}
