/*
 * Pairs a type code with a flag and a visibility setting that defaults to true, for use as a key.
 * Equality goes by type alone, except that type 22 keys compare their entries. Hashing uses only
 * the type, so type 22 keys with different entries still share a hash.
 */
package chat.feed;

import com.belrazo.sdk.chat.controller.ChatConfig;

public class FeedKey {

    /**
     * Shared unflagged instances for codes -10 and 500.
     */
    public static final FeedKey UNKNOWN = new FeedKey(-10,false);
    public static final FeedKey OVERSIZED = new FeedKey(500,false);
    private ChatConfig.AddFileEntry entry;
    private boolean visible = true;

    private int type;
    private boolean flagged;

    public FeedKey(int type, boolean value) {
        this.type = type;
        this.flagged = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeedKey feedKey = (FeedKey) o;

        // For type 22, equality needs a non-null entry on this key that equals the other key's
        // entry; otherwise two distinct type 22 keys are never equal.
        if (getType() == 22) {
            if (this.entry != null) {
                return entry.equals(feedKey.getEntry());
            }
            return false;
        }

        return new org.apache.commons.lang3.builder.EqualsBuilder().append(this.type, feedKey.type).isEquals();
    }

    @Override
    public int hashCode() {
        return new org.apache.commons.lang3.builder.HashCodeBuilder(17, 37).append(type).toHashCode();
    }

    public ChatConfig.AddFileEntry getEntry() {
        return entry;
    }

    public int getType() {
        return type;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
