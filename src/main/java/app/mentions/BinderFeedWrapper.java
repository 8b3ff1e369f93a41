/*
 * Mutable holder for one mention row: sender name, text, timestamps, a BoardUser and a
 * BinderMessage, all set through setters and read back by getters with no checks. Unset fields
 * stay null, or 0 for the long times.
 */
package app.mentions;

import app.binder.model.BoardUser;

public class BinderFeedWrapper {
    private String id;
    private String senderName;
    private long timestamp;
    private long modifiedTime;
    private String text;
    private BoardUser content;
    private long createdTime;
    private long readTime;
    /**
     * Referenced by full package name, while the BoardUser content type comes from
     * app.binder.model.
     */
    private com.belrazo.binder.model.entity.BinderMessage binder;

    public BoardUser getContent() {
        return content;
    }

    public com.belrazo.binder.model.entity.BinderMessage getBinder() {
        return binder;
    }

    public long getReadTime() {
        return readTime;
    }

    public String getText() {
        return text;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getId() {
        return id;
    }

    /**
     * Read by the list fragment, together with getText, as the arguments it hands to openChat.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setContent(BoardUser content) {
        this.content = content;
    }

    public void setBinder(com.belrazo.binder.model.entity.BinderMessage binder) {
        this.binder = binder;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * Prints only the id, so two wrappers with equal ids but different other fields print the
     * same.
     */
    @Override
    public String toString() {
        return "BinderFeedWrapper{" +
                "id='" + id + '\'' +
                '}';
    }
}
