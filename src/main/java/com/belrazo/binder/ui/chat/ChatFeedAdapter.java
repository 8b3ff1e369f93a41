package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import app.util.UserCapUtil;
import chat.feed.DecoratedFeed;
import app.config2.ConfigManager;
import galdaza.MeetStateHolder;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Raw feeds are kept in binders, and the decorated, visible feeds in the base adapter. One
 * sentinel feed marks where unread messages start.
 */
public class ChatFeedAdapter extends ChatFeedAdapter2 {

    private final static String TAG6 = ChatFeedAdapter.class.getSimpleName();
    /**
     * Static and compared by identity, so one sentinel is shared by every adapter instance.
     */
    public final static BinderFeed newMessageLine = new BinderFeed();
    private long lastReadTime = 0;
    private List<BinderFeed> binders;
    private boolean hasChatCreated = false;
    private boolean hasLoadedHistory = false;
    private boolean newLinePending = false;
    private boolean newLineInserted = false;
    boolean hasOfflineAtLastUpdate = false;
    private boolean permissionEventSent = false;

    // Orders feeds by timestamp; the new-message line sorts at the last read time.
    private final Comparator<DecoratedFeed> feedTimeComparator = new Comparator<DecoratedFeed>() {
        @Override
        public int compare(DecoratedFeed feed1, DecoratedFeed feed2) {
            long time1 = feed1.getFeed().getTimestamp();
            if (feed1.getFeed() == newMessageLine) {
                time1 = lastReadTime;
            }
            long time2 = feed2.getFeed().getTimestamp();
            if (feed2.getFeed() == newMessageLine) {
                time2 = lastReadTime;
            }
            if (time1 < time2) {
                return -1;
            } else if (time1 > time2) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    public ChatFeedAdapter(Context context, ChatTextProvider textProvider) {
        super(context, textProvider);
        binders = new ArrayList<BinderFeed>();
    }

    /**
     * Only real feeds with a positive timestamp below maxAge count as old. Zero timestamps and the
     * sentinel are never cut off.
     */
    private boolean isOlderThan(BinderFeed feed, long maxAge) {
        return feed != null && feed != newMessageLine && feed.getTimestamp() > 0 && feed.getTimestamp() < maxAge;


    }

    /**
     * Null is hidden and the sentinel never is. 1100, 1110 and 500–506 are hidden only while
     * adapter.isEnabled(). Type 100 follows the chat config, shown when no controller or config
     * exists. 804 falls in 800–806, so it is hidden if either meet flag is off, except for the
     * self pending member under the second flag.
     */
    private boolean isHiddenFeed(BinderFeed feed) {
        if (null == feed) {
            return true;
        }
        if (feed == newMessageLine) {
            return false;
        }
        int type = feed.getType();
        if (adapter.isEnabled()) {
            if (type == 1100
                    || type == 1110) {
                return true;
            }
            switch (type) {
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                    return true;
                default:
                    break;
            }
        }
        if (type == 100
                || type == 804
                || (type >= 800
                && type <= 806)) {
            ChatControllerImpl controller = chatController;
            boolean supportChatCreationFeed = true;
            if (controller != null) {
                ChatConfig chatConfig = controller.getChatConfig();
                if (chatConfig != null) {
                    supportChatCreationFeed = chatConfig.isChatCreationFeedEnabled();
                }
            }
            if (!supportChatCreationFeed && type == 100) {
                return true;
            }
            if (!ConfigManager.getInstance().isEnabled(R.bool.enable_meet_recording_feed)
                    && type == 804) {
                return true;
            }
            return (!ConfigManager.getInstance().isEnabled(R.bool.enable_other_meet_feeds))
                    && (type >= 800)
                    && (type <= 806)
                    && !DecoratedFeed.isSelfPendingMember(feed);

        }
        return false;
    }


    /**
     * Inserts the sentinel at most once until updateNewMessageLine resets newLineInserted. The
     * threshold is the later of lastReadTime and history age: 1000 and 1500 give 1500, so the line
     * never sits before visible history.
     */
    private void insertNewMessageLine(List<BinderFeed> feeds) {


        if (newLineInserted) {
            return;
        }
        long time = lastReadTime;
        if (time == 0) {
            return;
        }
        long historyAge = UserCapUtil.getBoardHistoryAge();
        if (historyAge > time) {
            time = historyAge;
        }

        // Index of the last feed (from the end) that is older than the line, or -1.
        int index;


        // Scans from the newest feed and stops at the first one older than the threshold, or at a
        // null. -1 means every feed is at or after the threshold; an empty list also gives -1.
        for (index = feeds.size() - 1; index >= 0; index--) {
            BinderFeed feed = feeds.get(index);
            if (feed == null) {
                break;
            }
            long stamp = feed.getTimestamp();
            if (stamp < time) {
                break;
            }
        }


        // In paged history, an all-unread page (-1) defers the line. A later older page that is
        // entirely read (last index) then gets the line at its end, which is just before the
        // deferred page.
        if (hasLoadedHistory) {
            if (index == -1) {
                newLinePending = true;
            } else if (index == feeds.size() - 1 && newLinePending) {
                if (!newLineInserted) {
                    feeds.add(index + 1, newMessageLine);
                    newLinePending = false;
                    newLineInserted = true;
                }
            } else if (index >= 0 && index < feeds.size() - 1) {
                if (!newLineInserted) {
                    feeds.add(index + 1, newMessageLine);
                    newLinePending = false;
                    newLineInserted = true;
                }
            }
        } else {
            // Without paged history, the line may go at the front but never after the last feed,
            // so a batch with nothing unread gets no line.
            if (index >= -1 && index < feeds.size() - 1) {
                if (!newLineInserted) {
                    feeds.add(index + 1, newMessageLine);
                    newLineInserted = true;
                }
            }
        }
    }


    /**
     * Rebuilds visible feeds from binders. The first cut-off feed fires both history-limit
     * listeners, and only once, since nothing here resets permissionEventSent. The chat listener
     * gets maxHistory / 86400 (2592000 gives 30); the meet listener gets the raw value.
     */
    private void rebuildFeeds() {
        super.clear();
        super.computeTimeFlags();
        long maxAge = UserCapUtil.getBoardHistoryAge();
        for (BinderFeed feed : binders) {
            if (isHiddenFeed(feed)) {
                continue;
            }

            if (isPastCutoff(feed, maxAge)) {
                long maxHistory = UserCapUtil.getBoardHistoryMax();

                if (!permissionEventSent) {
                    ChatControllerImpl controller = chatController;
                    if (controller != null && controller.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                        chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(maxHistory / (24 * 3600));
                    }
                    if (MeetStateHolder.getListener() != null) {
                        MeetStateHolder.getListener().onHistoryLimit(maxHistory);
                    }
                    permissionEventSent = true;
                }
                continue;
            }

            if (feed.getType() == 100) {
                hasChatCreated = true;
            }
            super.add(toDecoratedFeed(feed));
        }
        super.computeTimeFlags();

    }

    private boolean isPastCutoff(BinderFeed feed, long cutoffAge) {
        return isOlderThan(feed, cutoffAge);
    }

    private DecoratedFeed toDecoratedFeed(BinderFeed feed) {
        if (feed == newMessageLine) {
            // The sentinel is forced to view type 16; real feeds resolve their own type.
            return DecoratedFeed.createWithType(newMessageLine, 16);
        } else {
            return DecoratedFeed.create(feed);
        }
    }

    /**
     * Hidden feeds and feeds already in binders (by contains) are skipped. addFeed adds the rest
     * to binders so later calls skip them.
     */
    public void appendFeeds(List<BinderFeed> feeds) {

        Log.i(TAG6, "addAll BinderFeed : {}", feeds);
        if (null == feeds) {
            return;
        }

        for (BinderFeed feed : feeds) {
            if (isHiddenFeed(feed)) {
                continue;
            }


            if (containsBinder(feed)) {
                continue;
            }

            addFeed(toDecoratedFeed(feed));
        }

    }

    public void appendHistory(List<BinderFeed> feeds) {
        if (null == feeds) {
            return;
        }
        // Cleared first so the line can land at the front of this batch.
        hasLoadedHistory = false;
        if (lastReadTime > 0) {
            insertNewMessageLine(feeds);
        }
        appendFeeds(feeds);
    }

    public boolean containsBinder(BinderFeed binderFeed) {
        return binders != null && binders.contains(binderFeed);
    }

    public int findPositionById(String feedId) {
        DecoratedFeed decoratedFeed = null;
        for (int i = 0; i < getCount(); i++) {
            decoratedFeed = getItem(i);
            BinderFeed binderObject = decoratedFeed.getFeed();
            if (binderObject != null && TextUtils.equals(binderObject.getId(), feedId)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfNewMessageLine() {
        for (int i = 0; i < getCount(); i++) {
            DecoratedFeed feed = getItem(i);
            if (feed.getFeed() == newMessageLine) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts from the end: with 10 feeds, a match at index 7 gives 3, and the first feed gives 10.
     * It stops with -1 at the first null entry.
     */
    public int getReverseIndexById(String feedId) {
        if (binders != null) {
            for (int i = 0; i < binders.size(); i++) {
                BinderFeed binderObject = binders.get(i);
                if (binderObject == null) {
                    return -1;
                }
                if (TextUtils.equals(binderObject.getId(), feedId)) {
                    return binders.size() - i;
                }
            }
        }

        return -1;
    }

    /**
     * The passed list becomes binders and may get the sentinel inserted into it. Null input leaves
     * all state unchanged.
     */
    public void setFeeds(List<BinderFeed> feeds, long lastReadTime) {
        if (null == feeds) {
            return;
        }
        hasChatCreated = false;
        clearBinders();
        this.binders = feeds;
        this.lastReadTime = lastReadTime;
        hasLoadedHistory = true;

        if (lastReadTime > 0) {
            insertNewMessageLine(feeds);
        }

        rebuildFeeds();

    }

    void removeHiddenFeeds() {
        for (DecoratedFeed decoratedFeed : allItems) {
            if (isHiddenFeed(decoratedFeed.getFeed())) {
                allItems.remove(decoratedFeed);
            }
        }
        refresh();
    }

    public void removeBinder(BinderFeed binderFeed) {
        if (null == binderFeed) {
            return;
        }

        binders.remove(binderFeed);

        DecoratedFeed decoratedFeed = null;
        for (int i = 0; i < getCount(); i++) {
            decoratedFeed = getItem(i);
            if (decoratedFeed != null && decoratedFeed.getFeed().equals(binderFeed)) {
                super.remove(decoratedFeed);
                break;
            }
        }
        super.computeTimeFlags();
    }

    public void clearBinders() {
        if (binders != null) {
            binders.clear();
        }
        super.clear();
        super.computeTimeFlags();
    }

    public void resetDecoratedFeeds(List<BinderFeed> binders) {
        DecoratedFeed decoratedFeed = null;
        for (int i = 0; i < getCount(); i++) {
            decoratedFeed = getItem(i);
            if (decoratedFeed != null && binders.contains(decoratedFeed.getFeed())) {
                Log.d(TAG6, "resetDecoratedFeedType decoratedFeed.getOriginalFeed(): " + decoratedFeed.getFeed());
                decoratedFeed.resolveType();
            }
        }
    }

    /**
     * Feeds keep their order at the front of binders and the visible list. Hidden and cut-off
     * feeds stay in binders but are not shown. The passed list may get the sentinel inserted.
     */
    public void prependFeeds(List<BinderFeed> feeds) {
        int cur = 0;
        int inserted = 0;
        long maxAge = UserCapUtil.getBoardHistoryAge();
        hasLoadedHistory = true;
        if (lastReadTime > 0) {
            insertNewMessageLine(feeds);
        }
        for (BinderFeed binderFeed : feeds) {
            binders.add(cur++, binderFeed);

            if (isHiddenFeed(binderFeed)) {
                continue;
            }

            if (isPastCutoff(binderFeed, maxAge)) {
                long maxHistory = UserCapUtil.getBoardHistoryMax();

                if (!permissionEventSent) {
                    ChatControllerImpl controller = chatController;
                    if (controller != null && controller.getOnMessageHistoryBeyondPermissionEventListener() != null) {
                        chatController.getOnMessageHistoryBeyondPermissionEventListener().onEvent(maxHistory / (24 * 3600));
                    }
                    if (MeetStateHolder.getListener() != null) {
                        MeetStateHolder.getListener().onHistoryLimit(maxHistory);
                    }
                    permissionEventSent = true;
                }
                continue;
            }


            if (binderFeed.getType() == 100) {
                hasChatCreated = true;
            }
            super.insert(toDecoratedFeed(binderFeed), inserted);
            inserted++;
        }
        super.computeTimeFlags();
    }

    public void updateNewMessageLine(long lastRead) {
        Log.d(TAG6, "updateNewMessageLine time = {}", lastRead);
        // Copies binders because setFeeds clears the current list before storing the new one;
        // passing binders itself would empty it.
        List<BinderFeed> feeds = new ArrayList<BinderFeed>(binders);
        feeds.remove(newMessageLine);
        // The old sentinel is removed and the flag reset so a new line can be placed.
        newLineInserted = false;
        setFeeds(feeds, lastRead);
    }

    @Override
    public void refresh() {
        Log.i(TAG6, "updateShowingObject start");
        boolean hasOffline = false;
        if (allItems != null) {
            for (DecoratedFeed feed : allItems) {
                if (feed.getFeed() != newMessageLine && (!feed.getFeed().isServerFeed())) {
                    Log.i(TAG6, "Offline feeds: {}", feed.getFeed());
                    hasOffline = true;
                    break;
                }
            }
        }
        Log.i(TAG6, "updateShowingObject hasOffline = {} mHasOfflineAtLastUpdate = {}", hasOffline, hasOfflineAtLastUpdate);
        // Sorts while an offline feed exists, and once more on the first refresh after none
        // remain. That last sort settles order after the feed becomes a server feed.
        if (hasOffline || hasOfflineAtLastUpdate) {
            Log.i(TAG6, "Chat feeds has offline feed, sort them.");
            Collections.sort(allItems, feedTimeComparator);
        }
        hasOfflineAtLastUpdate = hasOffline;
        super.refresh();
    }

    public void addFeed(DecoratedFeed feed) {
        // A null feed is still handed to the base adapter but not tracked in binders.
        if (feed != null) {
            binders.add(feed.getFeed());
        }
        super.add(feed);
        super.computeTimeFlags();
    }

}
