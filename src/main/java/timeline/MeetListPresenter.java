/*
 * Backs a timeline view with two lists: chat cards kept in sync with a binder cache, and a
 * filtered, ordered list of meets loaded for a time window around now. Listener callbacks and
 * remote loads update meetItemsById and meetIdsByChatId, after which updateMeets rebuilds
 * displayedMeets, pushes both lists to the view and schedules the next recomputation on the main
 * handler. attachView registers the cache listener and requests binders, setVisible fetches the
 * meet window at most once per 24 hours, and detachView/cleanup drop the view and reset every
 * collection. Chat search merges a local name filter with paged remote search results.
 */
package timeline;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import app.binder.client.LoggerProvider;
import app.board.BinderCache;
import app.board.SnapshotListener;
import app.callback.BinderApi;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.UserBinderInteractor;
import core.AppContext;
import app.notify.NotificationController;
import app.payload.ItemPayload;
import app.util.DateTimeUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.binder.ui.util.UiUtils;
import config.AppConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import meet.call.CallSessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

class MeetListPresenter implements TimelinePresenter {
    private static final String LOG_TAG = "y";
    /**
     * last update time
     */
    private long lastRefreshTime = 0;

    /**
     * Paused meets grouped by their session key; each set is ordered by compareMeetIds (earliest
     * end time first), and updateMeets shows at most one meet per group.
     */
    private final ArrayMap<String, TreeSet<String>> meetIdsByChatId = new ArrayMap<>();
    /**
     * Every known meet by id, paused or not; updateMeets reads only this map and the grouping
     * above, so both must be kept in step by addMeetItem and removeMeetItem.
     */
    private final HashMap<String, MeetWrapper> meetItemsById = new HashMap<>();
    // filtered and sorted meets to display
    private final TreeSet<MeetWrapper> displayedMeets;

    private TimelineView view = null;
    /**
     * Ordered by compareMeetCards, which never returns 0, so lookups by equality never match and
     * cards are found by scanning with isBoundTo.
     */
    private final TreeSet<ChatItem> meetCards;
    private final GlobalSearchInteractor searchInteractor;
    GlobalSearchInteractor.SearchCriteria searchRequest;
    /**
     * Page number sent with the next load-more request; reset to 0 for a new query.
     */
    private int searchOffset = 0;
    /**
     * Random id of the current search; the interactor's cache for the previous id is cleared when
     * a new query starts.
     */
    private String searchId;
    /**
     * Remote search hits accumulated across pages, kept so refreshSearchResults can re-filter them
     * locally without another request.
     */
    private final List<BinderItem> searchResults = new ArrayList<>();
    private final UserBinderInteractor chatInteractor;

    private final BinderCache userBinderInteractor;
    private final SnapshotListener<UserBinder> userBinderListener = new SnapshotListener<UserBinder>() {
        // AppConfig.isAdmin() is read once per batch by the callers; in admin mode inactive
        // binders get no card.
        private void addCard(@NonNull UserBinder binder, boolean adminCard, boolean addCard) {
            if (adminCard && binder.isInactive()) {
                return;
            }
            meetCards.add(ChatItem.create(binder, addCard));
        }

        // Removes only the first card bound to the binder; a scan is needed because the set's
        // comparator cannot locate an element by equality.
        private void removeCard(@NonNull UserBinder binder) {
            Iterator<ChatItem> iterator = meetCards.iterator();
            while (iterator.hasNext()) {
                BinderItem item = iterator.next();
                if (item.isBoundTo(binder)) {
                    iterator.remove();
                    break;
                }
            }
        }

        // Drops stale search hits for deleted binders so a later refreshSearchResults cannot show
        // them again.
        private void removeSearchResults(Collection<UserBinder> binders) {
            for (UserBinder binder : binders) {
                Iterator<BinderItem> iterator = searchResults.iterator();
                while (iterator.hasNext()) {
                    BinderItem item = iterator.next();
                    if (item.isBoundTo(binder)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        @Override
        public void onSnapshot(Collection<UserBinder> binders) {
            // Fills the card set with the addCard flag false and hides the progress shown by
            // attachView; unlike the other callbacks it does not push the lists to the view.
            Log.d(LOG_TAG, "onInit, size = {}", binders.size());
            boolean originallyAdmin = AppConfig.isAdmin();
            for (UserBinder binder : binders) {
                addCard(binder, originallyAdmin, false);
            }
            if (view != null) {
                view.hideProgress();
            }
        }

        @Override
        public void onCreated2(Collection<UserBinder> binders) {
            Log.i(LOG_TAG, "onUserBindersCreated: " + binders);
            boolean originallyAdmin = AppConfig.isAdmin();
            for (UserBinder binder : binders) {
                addCard(binder, originallyAdmin, true);
            }
            notifyViewChanged();
        }

        @Override
        public void onUpdated2(Collection<UserBinder> binders) {
            Log.i(LOG_TAG, "onUserBindersUpdated: " + binders);
            boolean originallyAdmin = AppConfig.isAdmin();
            // Remove-then-add is required: TreeSet order is fixed at insertion, so a card whose
            // timestamp changed must be reinserted to move to its new position.
            for (UserBinder binder : binders) {
                removeCard(binder);
                addCard(binder, originallyAdmin, true);
            }
            notifyViewChanged();
            EventBus.getDefault().post(new ItemPayload(binders, 220));
        }

        @Override
        public void onDeleted2(Collection<UserBinder> binders) {
            Log.i(LOG_TAG, "onUserBindersDeleted: " + binders);
            for (UserBinder binder : binders) {
                removeCard(binder);
            }
            removeSearchResults(binders);
            notifyViewChanged();
        }
    };
    private final BinderApi meetInteractor;
    private final BinderApi.MeetListener meetListener = new BinderApi.MeetListener() {
        @Override
        public void onMeetsCreated(List<UserBinder> meets) {
            Log.d(LOG_TAG, "onMeetsCreated: " + meets);
            // Each created meet is registered, then the whole displayed list is recomputed once
            // for the batch.
            for (UserBinder meet : meets) {
                addMeetItem(meet);
            }
            updateMeets();
        }

        @Override
        public void onMeetsDeleted(List<UserBinder> meetBinders) {
            Log.d(LOG_TAG, "onMeetsDeleted: " + meetBinders);
            for (UserBinder meet : meetBinders) {
                removeMeetItem(meet);
            }
            updateMeets();
        }

        @Override
        public void onMeetsUpdated(List<UserBinder> meetBinders) {
            Log.d(LOG_TAG, "onMeetsUpdated: " + meetBinders);
            for (UserBinder meetBinder : meetBinders) {
                // Reinsertion rebuilds the wrapper from the updated binder and moves the id
                // between paused groups if its paused state or session key changed.
                removeMeetItem(meetBinder);
                addMeetItem(meetBinder);
            }
            updateMeets();
        }
    };
    private final Comparator<ChatItem> meetCardComparator = (o1, o2) -> compareMeetCards(o1, o2);
    private final Comparator<MeetWrapper> meetItemComparator = (o1, o2) -> compareMeetItems(o1, o2);
    private final Comparator<String> meetIdComparator = (o1, o2) -> compareMeetIds(o1, o2);
    /**
     * One shared instance so removeCallbacks can cancel a pending refresh before a new one is
     * posted.
     */
    private final Runnable refreshRunnable = () -> refreshIfVisible();

    MeetListPresenter(@NonNull UserBinderInteractor chatInteractor,
                      @NonNull BinderCache userBinderInteractor,
                      @NonNull GlobalSearchInteractor searchInteractor,
                      @NonNull BinderApi meetInteractor) {
        this.meetCards = new TreeSet<>(meetCardComparator);
        this.displayedMeets = new TreeSet<>(meetItemComparator);
        this.chatInteractor = chatInteractor;
        this.userBinderInteractor = userBinderInteractor;
        this.searchInteractor = searchInteractor;
        this.meetInteractor = meetInteractor;
        // The meet listener is registered here, for the presenter's whole life, while the binder
        // cache listener is added only in attachView.
        meetInteractor.addListener(meetListener);
    }

    /**
     * Returns true only when a load request was issued; the abs() also blocks a refetch if the
     * clock moved backwards by less than a day.
     */
    private boolean fetchMeetList() {
        long now = System.currentTimeMillis();
        if (Math.abs(now - lastRefreshTime) < 1000 * 3600 * 24) {
            Log.d(LOG_TAG, "refreshMeetData cancelled, last refreshed at {}", DateTimeUtils.formatDefault(lastRefreshTime));
            return false;
        }
        Log.d(LOG_TAG, "retrieveMeetList...");
        final long milliseconds1Day = 1000L * 3600 * 24; // 24 hours
        final long milliseconds30Days = 1000L * 3600 * 24 * 30; // 30 days
        // Loads meets from 24 hours ago up to 30 days ahead; the callback replaces all meet state
        // rather than merging, so meets outside the window disappear.
        meetInteractor.loadBindersInRange(now - milliseconds1Day, now + milliseconds30Days, new Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                Log.d(LOG_TAG, "retrieveMeetList, count={}", binders.size());
                displayedMeets.clear();
                meetIdsByChatId.clear();
                meetItemsById.clear();
                // Stamped only on success; onError leaves it unchanged so the next visibility
                // change retries.
                lastRefreshTime = now;
                for (UserBinder meet : binders) {
                    addMeetItem(meet);
                }
                updateMeets();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(LOG_TAG, "retrieveMeetList failed, code={}, msg={}", errorCode, message);
            }
        });
        return true;
    }

    /**
     * Rounds the wait down to the next hour or minute boundary of the remaining time so the shown
     * countdown stays current. Example: end time 2h15m10s away is 8,110,000 ms, and 8,110,000 %
     * 3,600,000 gives 910,000 ms; 5m30s (330,000 ms) gives 30,000 ms.
     */
    private static long calcRemindDelay(@NonNull MeetWrapper meetWrapper, long now) {
        long delay = meetWrapper.getEndTime() - now;
        if (delay > 3600 * 1000) {
            delay = delay % (3600 * 1000);
        } else if (delay > 60 * 1000) {
            delay = delay % (60 * 1000);
        }
        Log.d(LOG_TAG, "update meets, remind meet({}) will be refresh in {}ms", meetWrapper, delay);
        // A non-positive result, including an exact multiple of an hour or minute that leaves 0,
        // becomes Long.MAX_VALUE so it never wins the minimum in shouldShowMeet.
        return delay > 0 ? delay : Long.MAX_VALUE;
    }

    private void removeMeetItem(UserBinder meet) {
        // Ids are removed by scanning because compareMeetIds returns -1 even for the same id, so
        // TreeSet.remove could not find them; they must go before the map entry, which the
        // comparator reads.
        for (TreeSet<String> onGoingMeetIds : meetIdsByChatId.values()) {
            Iterator<String> idIterator = onGoingMeetIds.iterator();
            while (idIterator.hasNext()) {
                if (TextUtils.equals(idIterator.next(), meet.getId())) {
                    idIterator.remove();
                }
            }
        }
        meetItemsById.remove(meet.getId());
    }

    private void addMeetItem(UserBinder meet) {
        MeetWrapper newWrapper = MeetWrapper.create(meet);
        // A duplicate id replaces the older wrapper in the map and is only logged.
        MeetWrapper oldWrapper = meetItemsById.put(meet.getId(), newWrapper);
        if (oldWrapper != null) {
            Log.w(LOG_TAG, "addMeetWrapper, two meets has same item id, new={}, old={}", newWrapper, oldWrapper);
        }
        // The map entry is written first because compareMeetIds looks both ids up in meetItemsById
        // when the id is added to the sorted set.
        if (newWrapper.isPaused()) {
            String registeredChatId = newWrapper.getSessionKey();
            TreeSet<String> registeredMeetIds = meetIdsByChatId.get(registeredChatId);
            if (registeredMeetIds == null) {
                registeredMeetIds = new TreeSet<>(meetIdComparator);
                meetIdsByChatId.put(registeredChatId, registeredMeetIds);
            }
            registeredMeetIds.add(meet.getId());
        }
    }

    private static long calcShowDelay(@NonNull MeetWrapper meetWrapper, long now) {
        long delay = meetWrapper.getExtraTime() - now;
        Log.d(LOG_TAG, "update meets, ignore meet({}), will be shown in {}ms", meetWrapper, delay);
        return delay > 0 ? delay : Long.MAX_VALUE;
    }

    /**
     * Keeps only search hits whose board id matches an existing card, returning that card
     * instance, so hits with no local card are dropped; null or empty input yields an empty list.
     */
    private List<BinderItem> mapSearchResults(List<GlobalSearchInteractor.SearchItem> items) {
        List<BinderItem> binderList = new ArrayList<>();
        if (items == null || items.size() <= 0) {
            return binderList;
        }
        Iterator<GlobalSearchInteractor.SearchItem> itemIterator = items.iterator();
        while (itemIterator.hasNext()) {
            GlobalSearchInteractor.SearchItem searchItem = itemIterator.next();
            Iterator<ChatItem> binderIterator = meetCards.iterator();
            while (binderIterator.hasNext()) {
                ChatItem binderItem = binderIterator.next();
                if (searchItem.getBoardId().equals(binderItem.binder.getBoardId())) {
                    UserBinder binder = new UserBinder();
                    binder.setId(searchItem.getUserBoardId());
                    binder.setObjectId(LoggerProvider.getInstance().getCurrentUserId());
                    //update member/team count
                    UserBinder filtered = binder;
                    // Member and team counts are copied onto the matched card only when the built
                    // binder reports member info.
                    Binder2 memberInfo = filtered.getMemberInfo();
                    if (memberInfo != null) {
                        binderItem.setMembers(memberInfo.getMembers());
                        binderItem.setMessages(memberInfo.getTeams());
                    }
                    binderList.add(binderItem);
                    break;
                }
            }
        }
        return binderList;
    }

    // delays[0] keeps the shortest time until the list has to be refreshed again
    private static boolean shouldShowMeet(@NonNull MeetWrapper meetWrapper, long now, long[] delays) {
        if (meetWrapper.isLive()) {
            Log.d(LOG_TAG, "update meets, ignore meet({}), ended", meetWrapper);
            return false;
        }

        if (meetWrapper.isTypeTwenty()) {
            Log.d(LOG_TAG, "update meets, ignore meet({}), declined", meetWrapper);
            return false;
        }

        if (meetWrapper.isFixedDuration()) {
            if (meetWrapper.isLimitReached()) {
                Log.d(LOG_TAG, "update meets, ignore meet({}), dismissed", meetWrapper);
                return false;
            }
            // A waiting meet, or the one LiveMeetManager reports as current, is shown in group 1
            // without scheduling any refresh.
            if (meetWrapper.isWaiting() || LiveMeetManager.isCurrentMeet(meetWrapper.getSessionKey())) {
                Log.d(LOG_TAG, "update meets, show ongoing meet({})", meetWrapper);
                meetWrapper.setIndex(1);
                return true;
            }
            if (meetWrapper.isEligible()) {
                // Example: getTimeLimit() is 90,000 ms after now, so delays[0] drops from
                // Long.MAX_VALUE to 90,000 and the list is recomputed in 90 seconds.
                delays[0] = Math.min(delays[0], calcHideDelay(meetWrapper, now));
                meetWrapper.setIndex(2);
                return true;
            }
            // Not shown while not started or while extra time is still ahead; only the started
            // case schedules a recheck at the extra time.
            if (!meetWrapper.isStarted() || meetWrapper.getExtraTime() > now) {
                if (meetWrapper.isStarted()) {
                    delays[0] = Math.min(delays[0], calcShowDelay(meetWrapper, now));
                }
                Log.d(LOG_TAG, "update meets, ignore meet({}), JBH without reached reminder", meetWrapper);
                return false;
            }
            Log.d(LOG_TAG, "update meets, show ongoing JBH meet({})", meetWrapper);
            meetWrapper.setIndex(1);
            return true;
        }

        // For meets without a fixed duration a passed time limit hides the meet before any other
        // check.
        if (meetWrapper.getTimeLimit() <= now) {
            Log.d(LOG_TAG, "update meets, ignore meet({}), schedule time expired", meetWrapper);
            return false;
        }
        if (meetWrapper.isEligible()) {
            delays[0] = Math.min(delays[0], calcHideDelay(meetWrapper, now));
            meetWrapper.setIndex(2);
            return true;
        }
        // Past its end time, a started meet that has not reached its limit is shown in group 1
        // until its time limit, when it is rechecked.
        if (meetWrapper.getEndTime() <= now) {
            if (meetWrapper.isLimitReached()) {
                Log.d(LOG_TAG, "update meets, ignore meet({}), dismissed", meetWrapper);
                return false;
            }
            if (!meetWrapper.isStarted()) {
                Log.d(LOG_TAG, "update meets, ignore meet({}), schedule time up without reminder", meetWrapper);
                return false;
            }
            delays[0] = Math.min(delays[0], calcOngoingHideDelay(meetWrapper, now));
            meetWrapper.setIndex(1);
            return true;
        }
        // Before its end time, an unstarted meet stays hidden and is rechecked at its end time.
        if (!meetWrapper.isStarted()) {
            delays[0] = Math.min(delays[0], calcOngoingShowDelay(meetWrapper, now));
            return false;
        }
        // Once extra time has passed, a started meet is shown in group 0 and refreshed on the
        // rounded countdown from calcRemindDelay.
        if (meetWrapper.getExtraTime() < now) {
            delays[0] = Math.min(delays[0], calcRemindDelay(meetWrapper, now));
            meetWrapper.setIndex(0);
            return true;
        }
        delays[0] = Math.min(delays[0], calcShowDelay(meetWrapper, now));
        return false;
    }

    /**
     * Newest card timestamp first, then newer member-info update time, then newer binder update
     * time; a full tie returns -1 so distinct cards with equal values are never merged by the
     * TreeSet.
     */
    private static int compareMeetCards(ChatItem o1, ChatItem o2) {
        int result = Long.compare(o2.getTimestamp(), o1.getTimestamp());
        if (result == 0) {
            Binder2 memberInfo2 = o1.binder.getMemberInfo();
            Binder2 memberInfo1 = o2.binder.getMemberInfo();
            result = Long.compare(memberInfo1.getUpdatedTime(), memberInfo2.getUpdatedTime());
        }

        if (result == 0) {
            result = Long.compare(o2.binder.getUpdatedTime(), o1.binder.getUpdatedTime());
        }

        if (result == 0) {
            result = -1;
        }
        return result;
    }

    /**
     * Sorts by index ascending (0 before 1 before 2). Within index 0 the later extra time comes
     * first; within 1 the later of max time (fixed-duration) or end time comes first; within 2
     * meets without remaining come before those with it. Ties go to the newer creation time, and a
     * full tie returns -1 so no meet is dropped as a duplicate.
     */
    private static int compareMeetItems(MeetWrapper o1, MeetWrapper o2) {
        int valueCompared;
        if (o1.getIndex() < o2.getIndex()) {
            valueCompared = -1;
        } else if (o1.getIndex() > o2.getIndex()) {
            valueCompared = 1;
        } else {
            if (o1.getIndex() == 0) {
                valueCompared = Long.compare(o2.getExtraTime(), o1.getExtraTime());
            } else if (o1.getIndex() == 1) {
                valueCompared = Long.compare(
                        o2.isFixedDuration() ? o2.getMaxTime() : o2.getEndTime(),
                        o1.isFixedDuration() ? o1.getMaxTime() : o1.getEndTime());
            } else {
                if (o1.hasRemaining() && !o2.hasRemaining()) {
                    valueCompared = 1;
                } else if (!o1.hasRemaining() && o2.hasRemaining()) {
                    valueCompared = -1;
                } else {
                    valueCompared = 0;
                }
            }
        }
        if (valueCompared == 0) {
            valueCompared = Long.compare(o2.getCreatedAt(), o1.getCreatedAt());
            if (valueCompared == 0) {
                valueCompared = -1;
            }
        }
        return valueCompared;
    }

    /**
     * Rebuilds the displayed list from scratch with a single timestamp for every check, so all
     * meets are judged against the same moment.
     */
    private void updateMeets() {
        Log.d(LOG_TAG, "update meets, count={}", meetItemsById.size());
        displayedMeets.clear();
        long now = System.currentTimeMillis();
        long[] delays = new long[]{Long.MAX_VALUE};
        for (MeetWrapper meetItem : meetItemsById.values()) {
            // Paused meets are skipped here and handled per session key below.
            if (meetItem.isPaused()) {
                continue;
            }
            if (shouldShowMeet(meetItem, now, delays)) {
                displayedMeets.add(meetItem);
            }
        }
        for (TreeSet<String> meetIdSet : meetIdsByChatId.values()) {
            // Walks a group in end-time order and shows only the first meet that qualifies; later
            // ones still update delays[0] only if checked before the break.
            for (String meetId : meetIdSet) {
                MeetWrapper meetItem = meetItemsById.get(meetId);
                if (meetItem == null) {
                    continue;
                }
                if (shouldShowMeet(meetItem, now, delays)) {
                    displayedMeets.add(meetItem);
                    break;
                }
            }
        }
        Log.d(LOG_TAG, "update meets, meets({})  displaying...", displayedMeets);
        notifyViewChanged();

        // A delay of Long.MAX_VALUE means nothing is pending; the earlier post is cancelled first
        // so at most one refresh is queued.
        if (0 < delays[0] && delays[0] < Long.MAX_VALUE) {
            Log.d(LOG_TAG, "update meets, final refresh in {}ms", delays[0]);
            AppExecutors.mainHandler().removeCallbacks(refreshRunnable);
            AppExecutors.mainHandler().postDelayed(refreshRunnable, delays[0]);
        }
    }

    private static long calcHideDelay(@NonNull MeetWrapper meetWrapper, long now) {
        long delay = meetWrapper.getTimeLimit() - now;
        Log.d(LOG_TAG, "update meets, invite meet({}) will be hidden in {}ms", meetWrapper, delay);
        return delay > 0 ? delay : Long.MAX_VALUE;
    }

    /**
     * Orders ids by their wrapper's end time, earliest first; ids missing from meetItemsById sort
     * last, and equal end times return -1 so both ids are kept.
     */
    private int compareMeetIds(String o1, String o2) {
        MeetWrapper m1 = meetItemsById.get(o1);
        MeetWrapper m2 = meetItemsById.get(o2);
        if (m1 == null) {
            return 1;
        }
        if (m2 == null) {
            return -1;
        }
        int result = Long.compare(m1.getEndTime(), m2.getEndTime());
        if (result == 0) {
            result = -1;
        }
        return result;
    }

    private static long calcOngoingHideDelay(@NonNull MeetWrapper meetWrapper, long now) {
        long delay = meetWrapper.getTimeLimit() - now;
        Log.d(LOG_TAG, "update meets, ongoing meet({}) will be hidden in {}ms", meetWrapper, delay);
        return delay > 0 ? delay : Long.MAX_VALUE;
    }

    private void notifyViewChanged() {
        if (view == null) {
            return;
        }
        // Copies are passed so the view never holds the presenter's sorted sets.
        view.showAllChats(new ArrayList<>(meetCards), new ArrayList<>(displayedMeets));
    }

    /**
     * Case-insensitive substring match on card names, skipping cards with empty names; an empty
     * query matches every named card.
     */
    private List<BinderItem> filterCardsByName(String name) {
        List<BinderItem> list = new ArrayList<>();
        for (ChatItem card : meetCards) {
            String binderName = card.getName();
            if (TextUtils.isEmpty(binderName)) {
                continue;
            }
            if (binderName.toLowerCase().contains(name.toLowerCase())) {
                list.add(card);
            }
        }
        return list;
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * The scheduled recomputation runs only while a view is attached and reports isRefreshing();
     * otherwise the timer chain ends until updateMeets is called again.
     */
    private void refreshIfVisible() {
        if (view != null && view.isRefreshing()) {
            updateMeets();
        }
    }

    private static long calcOngoingShowDelay(@NonNull MeetWrapper meetWrapper, long now) {
        long delay = meetWrapper.getEndTime() - now;
        Log.d(LOG_TAG, "update meets, ignore meet({}), will be shown ongoing in {}ms", meetWrapper, delay);
        return delay > 0 ? delay : Long.MAX_VALUE;
    }

    @Override
    public void updateTime(@NonNull MeetWrapper meetWrapper, long time) {
        if (view != null) {
            view.showProgress();
        }
        meetInteractor.setBinderExpiration(meetWrapper.getBinder(), time, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                if (view != null) {
                    view.hideProgress();
                }
                updateMeets();

            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void dismissMeet(@NonNull MeetWrapper meetWrapper) {
        if (view != null) {
            view.showProgress();
        }
        meetInteractor.updateBinderSettings(meetWrapper.getBinder(), new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                if (view != null) {
                    view.hideProgress();
                }
                updateMeets();
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void acceptMeet(MeetWrapper meetWrapper) {
        showProgress();
        UserBinder meet = meetWrapper.getBinder();
        if (meet.isRecurringMeet()) {
            meet = meet.copyForOriginalRecurrent();
        }
        meetInteractor.renameBinder(meet, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                hideProgress();
                updateMeets();
                if (view != null) {
                    view.showMessageRes(R.string.Meeting_accepted);
                }
                Log.i(LOG_TAG, "Accept meet[id={}] successfully!", meetWrapper.getBinder().getBoardId());
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                Log.i(LOG_TAG, "Accept meet[id={}] failed!", meetWrapper.getBinder().getBoardId());
            }
        });
    }

    @Override
    public void unstarChat(ChatItem card) {
        showProgress();
        UserBinder binder = card.getBinder();
        chatInteractor.setAdmin(binder, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                hideProgress();
                Log.i(LOG_TAG, "Unstar chat[id={}] successfully!", binder.getBoardId());
            }

            @Override
            public void onError(int i, String s) {
                hideProgress();
                Log.i(LOG_TAG, "Unstar chat[id={}] failed!", binder.getBoardId());
            }
        });
    }

    @Override
    public void detachView() {
        StickyEventManager.removeSticky(this);
        cleanup();
    }

    @Override
    public void cleanup() {
        AppExecutors.mainHandler().removeCallbacks(refreshRunnable);
        view = null;
        userBinderInteractor.removeStoreListener(userBinderListener);
        chatInteractor.cleanup();
        meetCards.clear();
        meetInteractor.cleanup();
        displayedMeets.clear();
        meetIdsByChatId.clear();
        meetItemsById.clear();
        lastRefreshTime = 0;

        searchInteractor.cleanup();
    }

    @Override
    public void refreshSearchResults(String query) {
        List<BinderItem> filteredList = filterCardsByName(query);
        List<BinderItem> unfilteredList = new ArrayList<>(searchResults);
        Iterator<BinderItem> iterator = unfilteredList.iterator();
        while (iterator.hasNext()) {
            BinderItem unfilteredItem = iterator.next();
            for (BinderItem filteredItem : filteredList) {
                if (unfilteredItem.binder.getBoardId().equals(filteredItem.binder.getBoardId())) {
                    iterator.remove();
                }
            }
        }
        if (view != null) {
            view.updateChats(filteredList, unfilteredList);
        }
    }

    @Override
    public void startMeet(@NonNull MeetWrapper meetWrapper) {
        // Returns without showing progress if another meet is already running.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(LOG_TAG, "startMeet(), a meet in progress!");
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        final UserBinder binder = meetWrapper.getBinder();

        LiveMeetManager.getInstance().startMeetFromBinder(binder, null, new LiveMeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String message) {
                // The second flag passed to applyMeetFlags is true only when the current user
                // hosts and the binder has host video on.
                boolean mute = new MeetImpl(binder).getHost().isMyself() && binder.isHostVideoOn();
                LiveMeetManager.getInstance().applyMeetFlags(true, mute);
                if (view != null) {
                    view.showToast(message);
                    view.hideProgress();
                }
            }

            @Override
            public void onStartFailed(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void searchChats(String query, boolean loadMore) {
        if (null == searchInteractor) {
            return;
        }

        List<BinderItem> filteredList = filterCardsByName(query);
        if (!loadMore) {
            searchOffset = 0;
            searchResults.clear();
            searchInteractor.clearCache(searchId);
            searchId = UUID.randomUUID().toString();
            searchRequest = new GlobalSearchInteractor.SearchCriteria(searchId)
                    .setCategory("member");
            if (null != view) {
                view.showProgress();
            }
        }
        if (null == searchRequest) {
            searchRequest = new GlobalSearchInteractor.SearchCriteria(searchId)
                    .setCategory("member");
        }
        // Requests pages of 20 starting at searchOffset.
        searchRequest.setKeyword(query)
                .setPageNumber(searchOffset)
                .setPageSize(20);
        searchInteractor.search(searchRequest, new Callback<GlobalSearchInteractor.SearchResult>() {


            @Override
            public void onCompleted(GlobalSearchInteractor.SearchResult result) {
                if (null != result) {
                    if (null != view) {
                        view.hideProgress();
                    }
                    // An empty page adds 0, so repeated load-more calls ask for the same page
                    // again; otherwise the result's count is added. Example: offset 0 and count 20
                    // gives 20 for the next request.
                    searchOffset += result.getItems().size() == 0 ? result.getItems().size() : result.getCount();
                    List<GlobalSearchInteractor.SearchItem> items = result.getItems();
                    Iterator<GlobalSearchInteractor.SearchItem> itemIterator = items.iterator();
                    // Drops remote hits already present among the local name matches so a chat is
                    // not listed twice.
                    while (itemIterator.hasNext()) {
                        GlobalSearchInteractor.SearchItem item = itemIterator.next();
                        for (BinderItem filteredItem : filteredList) {
                            if (item.getBoardId().equals(filteredItem.binder.getBoardId())) {
                                itemIterator.remove();
                            }
                        }
                    }

                    List<BinderItem> list = new ArrayList<>();
                    if (items.size() > 0) {
                        list = mapSearchResults(items);
                        searchResults.addAll(list);
                    }
                    if (view == null) {
                        return;
                    }
                    // Load-more results go to showChats, a new query's results to updateChats.
                    if (loadMore) {
                        view.showChats(filteredList, list);
                    } else {
                        view.updateChats(filteredList, list);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (null != view) {
                    // A failing new query shows the error text; a failing load-more only hides
                    // progress.
                    if (!loadMore) {
                        view.showError(errorMsg);
                    } else {
                        view.hideProgress();
                    }
                }
                Log.e(LOG_TAG, "errorCode==" + errorCode + ",message=" + errorMsg);
            }
        });
    }

    @Override
    public void declineMeet(@NonNull MeetWrapper meetWrapper) {
        showProgress();
        UserBinder meet = meetWrapper.getBinder();
        if (meet.isRecurringMeet()) {
            meet = meet.copyForOriginalRecurrent();
        }
        // Recurring meets are declined through the copy from copyForOriginalRecurrent, as in
        // acceptMeet.
        meetInteractor.deleteBinder(meet, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                hideProgress();
                updateMeets();
                if (view != null) {
                    view.showMessageRes(R.string.Meeting_declined);
                }
                Log.i(LOG_TAG, "Decline meet[id={}] successfully!", meetWrapper.getBinder().getBoardId());
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                Log.i(LOG_TAG, "Decline meet[id={}] failed!", meetWrapper.getBinder().getBoardId());
            }
        });
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.ValueEvent event) {
        int eventType = event.getType();
        // Only event types 257 and 259 trigger a recomputation; every other type is ignored.
        switch (eventType) {
            case 257:
            case 259:
                updateMeets();
                break;
            default:
                break;
        }
    }

    @Override
    public void attachView(TimelineView mvpView) {
        this.view = mvpView;
        if (this.view != null) {
            view.showProgress();
        }
        Log.d(LOG_TAG, "retrieve UserBinder list...");
        userBinderInteractor.addBinderListener(userBinderListener);
        meetInteractor.loadBinders(null);

        StickyEventManager.postSticky(this);
    }

    @Override
    public void setVisible(boolean visible) {
        // Legacy notifications are cancelled whenever the list becomes visible, even when no fetch
        // is needed.
        if (visible) {
            NotificationController.getInstance().cancelAllLegacy();
        }
        // updateMeets runs right away on current data only when a fetch was issued; the fetched
        // meets are applied again when the load completes.
        if (visible && fetchMeetList()) {
            updateMeets();
        }
    }

    @Override
    public void starChat(ChatItem card) {
        showProgress();
        UserBinder binder = card.getBinder();
        chatInteractor.setAdmin(binder, true, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                hideProgress();
                Log.i(LOG_TAG, "Star chat[id={}] successfully!", binder.getBoardId());
            }

            @Override
            public void onError(int i, String s) {
                hideProgress();
                Log.i(LOG_TAG, "Star chat[id={}] failed!", binder.getBoardId());
            }
        });
    }

    @Override
    public void markChatRead(ChatItem card) {
        showProgress();
        UserBinder binder = card.getBinder();
        chatInteractor.removeMember(binder, new Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                hideProgress();
                Log.i(LOG_TAG, "Mark chat[id={}] as read successfully!", binder.getBoardId());
            }

            @Override
            public void onError(int i, String s) {
                hideProgress();
                Log.i(LOG_TAG, "Mark chat[id={}] as read failed!", binder.getBoardId());
            }
        });
        // Runs immediately, without waiting for removeMember to succeed.
        NotificationController.getInstance().cancelForBinder(binder.getBoardId());
    }

    @Override
    public void joinAudioCall(UserBinder binder) {
        // A system phone call blocks joining; the view gets an info message and no request is
        // made.
        if (UiUtils.isInCall(AppContext.getContext())) {
            Log.w(LOG_TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null) {
                view.showInfo(AppContext.getString(R.string.Unable_to_access_microphone));
            }
            return;
        }



        showProgress();
        MeetImpl meet = new MeetImpl(binder);
        LiveMeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                Log.i(LOG_TAG, "joinAudioCall: completed");
                // The call session is stored before the meeting is opened so the opened screen can
                // find it; the peer user is passed under the key call_peer_user.
                CallSessionManager.getInstance().setCallSession(callSession);
                hideProgress();
                Bundle args = new Bundle();
                args.putParcelable("call_peer_user", new UserImpl(binder.getMeetInfo()));
                if (view != null) {
                    view.openMeeting(meet, args);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                hideProgress();
            }
        });
    }

    @Override
    public void joinMeet(UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(LOG_TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(LOG_TAG, "joinMeet meetId" + binder.getMeetSessionKey());
        // A binder without a meet session key is ignored without showing progress or any message.
        if (TextUtils.isEmpty(binder.getMeetSessionKey())) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().joinMeetByKey(binder.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoinSuccess(String message) {
                // Joins always use flags (true, false), unlike startMeet, which computes the
                // second flag.
                LiveMeetManager.getInstance().applyMeetFlags(true, false);
                if (view != null) {
                    view.showToast(message);
                    view.hideProgress();
                }
            }

            @Override
            public void onJoinFailed(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onPersonalRoomStatus(LiveMeetManager.PersonalRoomStatus status) {
            }
        }, null);
    }

    @Override
    public boolean isMeetingVisible() {
        // Reads the current value from the profile interactor on every call; nothing is cached
        // here.
        return ProfileInteractorImpl.getInstance().getBinderInfo().isVisible();
    }

    private void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }
}
