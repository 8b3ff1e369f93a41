package timeline;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;

import app.binder.model.BoardUser;

import java.util.List;

/**
 * A conversation card of the timeline. Cards sort by the time of the conversation's last feed;
 * search hits carry the member and team counts the server reported.
 */
public class ChatItem extends BinderItem {
    /** True for a card added while the timeline was open (not part of the first snapshot). */
    private final boolean added;
    private List<BoardUser> members;
    private List<BoardUser> teams;

    ChatItem(@NonNull UserBinder binder, boolean added) {
        super(binder);
        this.added = added;
    }

    static ChatItem create(@NonNull UserBinder binder, boolean added) {
        return new ChatItem(binder, added);
    }

    @Override
    boolean isExpired() {
        return false;
    }

    boolean isAdded() {
        return added;
    }

    long getTimestamp() {
        long time = binder.getLastFeedTimestamp();
        return time > 0 ? time : binder.getUpdatedTime();
    }

    int getUnreadCount() {
        return binder.getUnreadFeedCount();
    }

    void setMembers(List<BoardUser> members) {
        this.members = members;
    }

    void setMessages(List<BoardUser> teams) {
        this.teams = teams;
    }

    /** Members the server reported for a search hit, or null. */
    List<BoardUser> getMembers() {
        return members;
    }

    /** Teams the server reported for a search hit, or null. */
    List<BoardUser> getTeams() {
        return teams;
    }

    @Override
    public String toString() {
        return "ChatItem{" + binder.getBoardId() + "}";
    }
}
