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
    void searchChats(String query, boolean loadMore);

    /** Rebuilds the search results for the query from what is already loaded. */
    void refreshSearchResults(String query);

    void starChat(ChatItem card);

    void markChatRead(ChatItem card);

    void unstarChat(ChatItem card);

    void dismissMeet(MeetWrapper meetWrapper);

    void acceptMeet(MeetWrapper meetWrapper);

    void declineMeet(MeetWrapper meetWrapper);

    void startMeet(MeetWrapper meetWrapper);

    void updateTime(MeetWrapper meetWrapper, long time);

    void joinAudioCall(UserBinder binder);

    void joinMeet(UserBinder binder);
}
