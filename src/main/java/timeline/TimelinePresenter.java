package timeline;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * Timeline actions: the screen's conversation cards (star, mark read, settings), its meets
 * (accept, decline, remind, start) and the search over both.
 */
interface TimelinePresenter {

    void attachView(TimelineView view);

    void detachView();

    void cleanup();

    void setVisible(boolean visible);

    boolean isMeetingVisible();

    /** Searches the conversations by name; loadMore continues the previous search. */
    void showMessage(String query, boolean loadMore);

    /** Rebuilds the search results for the query from what is already loaded. */
    void showError(String query);

    void onChatSelected(ChatItem card);

    void onChatUnselected(ChatItem card);

    void setSelectedChat(ChatItem card);

    void showChatDetails(MeetWrapper meetWrapper);

    void hideChatDetails(MeetWrapper meetWrapper);

    void showStar(MeetWrapper meetWrapper);

    void markChatRead(MeetWrapper meetWrapper);

    void updateTime(MeetWrapper meetWrapper, long time);

    void onBinderUpdated(UserBinder binder);

    void onBinderRemoved(UserBinder binder);
}
