/*
 * Gathers binders, meets, contacts, transactions, feeds, quick links and presence from session
 * managers and interactors, and pushes each section to a DashboardView. setData() creates and
 * registers the sources and must run before attachView(), which stores the view and loads every
 * section; detachView() only clears the view, and cleanup() unregisters the sources. Binders are
 * split into inbox, group and project lists held in fields, and each add, update or remove
 * callback redraws only the affected sections. Every callback checks view for null, so the fields
 * keep updating while no view is attached.
 */
package app.binders;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import config.AppConfig;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.impl.MEPChatImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.BinderEntity;
import app.binder.model.BoardUser;
import app.binder.model.UserRelation;
import app.binder.process.TransactionProcessor;
import app.board.BinderCache;
import app.board.BinderFeatures;
import app.board.ChangeListener;
import app.board.PresenceManager;
import app.board.SearchManager;
import app.board.SessionManager;
import app.board.SnapshotListener;
import app.board.SubscriptionFeedCache;
import app.board.SubscriptionFeedLoader;
import app.board.TransactionFeedCache;
import app.call.CallLauncher;
import app.callback.BinderApi;
import app.callback.BinderController;
import app.callback.Callback;
import app.callback.ChannelApiImpl;
import app.callback.MeetManager;
import app.callback.MxTag;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.callback.UserBinderInteractor;
import app.callback.UserBinderInteractorImpl;
import app.callback.UserRelationInteractorImpl;
import core.AppContext;
import app.deeplink.AppUiUtils;
import app.deeplink.BinderTransactionUtils;
import app.deeplink.GeneralFeedsUtil;
import app.deeplink.QuickLinkUtils;
import org.greenrobot.eventbus.EventBus;
import module.ModuleManager;
import app.payload.ItemPayload;
import app.util.BinderUtil2;
import app.util.ConnectionObserver;
import app.util.UrlUtils;
import livechat.MEPClientDelegate;
import meet.call.CallSessionManager;
import dalrarix.MeetEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the listener for the interactors, managers and tag source it registers
 * with, so all their callbacks work on the same fields; cleanup() removes these registrations or
 * cleans up the objects that hold them.
 */
public class DashboardPresenterImpl implements DashboardPresenter, UserBinderInteractor.UserBinderListener, BinderApi.MeetListener,
        PresenceManager.PresenceUpdateListener, BinderController.EventListener2, ChangeListener<UserBinderTransaction>,
        TransactionProcessor.ProcessListener, BinderFeatures.BinderListener, BinderController.TagListener {
    /**
     * Shared log tag; ConfirmRelationCallback and QueryBinderCallback log under it as well.
     */
    static final String TAG = "q";
    /**
     * Package-private so the call callbacks in this package can reach it; it is null between
     * detachView() and the next attachView(), and every use checks for that.
     */
    DashboardView view;
    private BinderApi meetRepo;
    private TransactionFeedCache userRepo;
    private SearchManager contactRepo;
    private BinderCache userBinderRepo;
    private TransactionProcessor processingTracker;
    /**
     * Rows of the relation section; after handleRelationDataChange() it holds at most three items,
     * and presence queries and updates read only these rows.
     */
    private List<ActionItem> relationItems;
    /**
     * Last list delivered to meetListCallback; updateActionState() removes deleted entities from
     * it in place.
     */
    private List<BinderEntity> meetList;

    private ConnectionObserver connectionMonitor;
    private Callback<Integer> connectionCallback;
    private PresenceManager chatRepo;
    /**
     * Created in setData() with this presenter as its listener; cleanup() cleans it up and sets it
     * to null, so attachView() skips the binder fetch after that.
     */
    private UserBinderInteractor binderLoader;
    private QuickLinkBinderListener quickLinkListener;
    private GeneralFeedListener feedListener;
    private MeetCache meetCache;
    /**
     * Creates the binder for a relation in showBinderOptions(); set to null by cleanup().
     */
    private UserRelationInteractorImpl cacheHelper;
    private Timer refreshTimer;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * presenter, so the refresh timer posts refreshMeetList() back to that thread instead of
     * running it on the timer thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Started meets whose RSVP status is not 20, collected by the meet callbacks and pruned by
     * handleOngoingMeetDataChange() before each display.
     */
    private final List<UserBinder> ongoingMeets = new ArrayList<>();
    private ChannelApiImpl orgRepo;
    /**
     * Category lists filled by classifyBinders() and the user-binder callbacks; each of those
     * checks inbox first, then isBoardType100 for the group list, then generic boards for
     * projects, and adds a binder to the first match only.
     */
    private List<UserBinder> projectBinders = new ArrayList<>();
    private List<UserBinder> groupBinders = new ArrayList<>();
    private List<UserBinder> inboxBinders = new ArrayList<>();

    /**
     * Hides the loading indicator before the start request. A successful start applies meet flags
     * (true, false) and shows the returned id; both outcomes hide progress.
     */
    private void startMeet(UserBinder binder) {
        if (view != null) {
            view.hideLoading();
        }
        LiveMeetManager.getInstance().startMeetFromBinder(binder,
                null, new LiveMeetManager.MeetStartListener() {
                    @Override
                    public void onSuccess(String bid) {
                        LiveMeetManager.getInstance().applyMeetFlags(true, false);
                        if (view != null) {
                            view.showMessage(bid);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    /**
     * Sorts the group list in place, shows its first three entries, and sums the unread feed
     * counts of the rest. Example: five binders whose fourth and fifth have 2 and 4 unread give
     * three shown binders, a more flag of true and moreUnreadFeeds of 6. With three or fewer, the
     * flag is false and the sum is 0.
     */
    private void updateFeedBinders() {
        if (view == null) {
            return;
        }

        sortBindersByComparator(groupBinders);
        List<UserBinder> feedBinders = new ArrayList<>(3);
        int moreUnreadFeeds = 0;
        for (int i = 0; i < groupBinders.size(); ++i) {
            UserBinder userBinder = groupBinders.get(i);
            if (i < 3) {
                feedBinders.add(userBinder);
            } else {
                moreUnreadFeeds += userBinder.getUnreadFeedCount();
            }
        }
        view.showBinderList(feedBinders, groupBinders.size() > 3, moreUnreadFeeds);
    }

    /**
     * The default links are read before the subscription fetch starts, so both the success and the
     * error branch can use them.
     */
    private void loadQuickLinks() {
        List<QuickLinkData> defaultQuickLinks = QuickLinkUtils.getQuickLinks(1);
        QuickLinkUtils.fetchSubscriptionQuickLinks(new Callback<List<QuickLinkData>>() {
            @Override
            public void onCompleted(List<QuickLinkData> quickLinkData) {
                // Default links are appended after the subscription links. A null result skips the
                // append and the view receives null.
                if (quickLinkData != null) {
                    quickLinkData.addAll(defaultQuickLinks);
                }
                if (view != null) {
                    view.appendQuickLinks(quickLinkData);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.appendQuickLinks(defaultQuickLinks);
                }
            }
        });
    }

    /**
     * Loads meets from two days ago to four months ahead. If the current time is day D, fromTime
     * is D minus two days and endTime is D plus four months, both at the current time of day; the
     * second add of 2 days undoes the first before the months are added.
     */
    private void refreshMeetList() {
        Log.i(TAG, "refreshMeetList");
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -2);
        long fromTime = from.getTimeInMillis();
        from.add(Calendar.DATE, 2);
        from.add(Calendar.MONTH, 4);
        long endTime = from.getTimeInMillis();

        if (meetRepo != null) {
            // Does nothing once cleanup() has set meetRepo to null; load errors leave both the
            // ongoing list and the view unchanged.
            meetRepo.loadBindersInRange(fromTime, endTime, new Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> userBinders) {
                    // ongoingMeets is rebuilt from this load, not merged with earlier results.
                    ongoingMeets.clear();
                    // The collection is copied into a list so that expired entries can be removed
                    // through the iterator and instant meets filtered in place afterwards.
                    List<UserBinder> binders = new ArrayList(userBinders);
                    Iterator<UserBinder> iterator = binders.iterator();
                    while (iterator.hasNext()) {
                        UserBinder binder = iterator.next();
                        // The ongoing check runs before the expiry removal, so a started meet is
                        // kept in ongoingMeets even if it is also dropped from the list shown
                        // below.
                        if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                            ongoingMeets.add(binder);
                        }
                        if (BinderUtil2.isExpired(binder)) {
                            iterator.remove();
                        }
                    }

                    handleOngoingMeetDataChange();
                    if (view != null) {
                        // Only scheduled meets reach the view: filterInstantMeets() removes
                        // entries whose scheduled start time is 0 from the copy.
                        view.showOpenBinders(filterInstantMeets(binders));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Package-private so that QueryBinderCallback can continue the call once a relation's binder
     * is fetched. The conversation's other member is the peer; without one the generic error is
     * shown and nothing is started.
     */
    final void doStartAudioCall(UserBinder binder, UserRelation relation) {
        Log.d(TAG, "doStartAudioCall()");
        binder.getMemberInfo();
        BoardUser peer = BinderCache.getRelationPeer(binder.getBinder());
        if (peer != null) {
            // Audio only, not silent, and placed as the current user with this binder attached.
            CallLauncher.CallRequest callRequest = new CallLauncher.CallRequest();
            callRequest.audio = true;
            callRequest.video = false;
            callRequest.userId = LoggerProvider.getInstance().getCurrentUserId();
            callRequest.binder = binder;
            callRequest.silent = false;
            LiveMeetManager.getInstance().startAudioCall(null, new UserImpl(peer), callRequest, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession session) {
                    // The session is stored in CallSessionManager before the view is told the peer
                    // is ready.
                    CallSessionManager.getInstance().setCallSession(session);
                    if (view != null) {
                        view.onCallPeerReady(peer);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "startAudioCall() onError, errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        // Error code 258 skips the error message, but progress is still hidden.
                        if (errorCode != 258) {
                            view.showCallError();
                        }
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.w(TAG, "Peer is null.");
            if (view != null) {
                view.showCallError();
                view.hideProgress();
            }
        }
    }

    /**
     * Shows inboxBinders in insertion order; unlike the project and group sections, this list is
     * not sorted.
     */
    private void handleInboxDataChange() {
        Log.i(TAG, "handleInboxDataChange");
        if (view != null) {
            view.showRecentBinders(inboxBinders);
        }
    }

    /**
     * Rereads the full list from the binder manager. It runs when binders are created, while
     * updates and deletions reach the view incrementally through binderManagerListener.
     */
    private void refreshUserBinderList() {
        List<UserBinder> binders = SessionManager.getInstance().getBinderManager().retrieve();
        if (view != null) {
            view.showOverdueBinders(binders);
        }
    }

    /**
     * Removes, in place, every binder whose scheduled start time is 0 and returns the same list
     * object. Null or empty input comes back unchanged. Callers must pass a list that supports
     * removal through its iterator.
     */
    private List<UserBinder> filterInstantMeets(List<UserBinder> results) {
        if (results != null && !results.isEmpty()) {
            Log.d(TAG, "filterInstantMeet meets:" + results.size());
            Iterator<UserBinder> iterator = results.iterator();
            while (iterator.hasNext()) {
                UserBinder userBinder = iterator.next();
                if (userBinder.getScheduledStartTime() == 0) {
                    iterator.remove();
                    Log.d(TAG, "filterInstantMeet remove instant meet: " + userBinder);
                }
            }

            Log.d(TAG, "filterInstantMeet meets:" + results.size());
        }
        return results;
    }

    /**
     * Removes deleted entities from meetList, then sets the refreshing flag. With no relation
     * rows, the flag is on when any entity remains. With relation rows, it is on only when some
     * entity is not unassigned-client-only. Example: relation rows present and two remaining
     * entities that are both unassigned-client-only give false.
     */
    private void updateActionState() {
        if (meetList != null) {
            Iterator<BinderEntity> iterator = meetList.iterator();
            while (iterator.hasNext()) {
                BinderEntity binderEntity = iterator.next();
                if (binderEntity.isDeleted()) {
                    iterator.remove();
                }
            }
        }

        if (view != null) {
            if (relationItems == null || relationItems.size() == 0) {
                view.setRefreshing(meetList != null && meetList.size() > 0);
            } else {
                boolean hasNoAssigned = meetList != null && meetList.stream().anyMatch(entity -> !entity.isUnassignedClientOnly());
                view.setRefreshing(hasNoAssigned);
            }
        }
    }

    /**
     * Any create, update or delete of a contact rebuilds the whole relation section; the snapshot
     * callback does nothing.
     */
    private final SnapshotListener<UserRelation> contactListener = new SnapshotListener<UserRelation>() {
        @Override
        public void onCreated2(Collection<UserRelation> items) {
            handleRelationDataChange();
        }

        @Override
        public void onUpdated2(Collection<UserRelation> items) {
            handleRelationDataChange();
        }

        @Override
        public void onDeleted2(Collection<UserRelation> items) {
            handleRelationDataChange();
        }

        @Override
        public void onSnapshot(Collection<UserRelation> items) {
        }
    };

    /**
     * Registered as the sync manager's shared listener in setData(); changes to shared binders
     * rebuild the relation section the same way.
     */
    private final SnapshotListener<UserBinder> userBinderListener = new SnapshotListener<UserBinder>() {
        @Override
        public void onCreated2(Collection<UserBinder> collection) {
            handleRelationDataChange();
        }

        @Override
        public void onUpdated2(Collection<UserBinder> collection) {
            handleRelationDataChange();
        }

        @Override
        public void onDeleted2(Collection<UserBinder> collection) {
            handleRelationDataChange();
        }

        @Override
        public void onSnapshot(Collection<UserBinder> collection) {

        }
    };

    /**
     * Prunes ongoingMeets in place. Non-meets, meets not started and meets with an empty name are
     * removed. A recurring meet is removed when its original recurrence exists and has a different
     * id, so occurrences other than the original drop out. The remaining list is then shown.
     */
    private void handleOngoingMeetDataChange() {
        Log.i(TAG, "handleOngoingMeetDataChange");
        for (Iterator<UserBinder> iterator = ongoingMeets.iterator(); iterator.hasNext(); ) {
            UserBinder userBinder = iterator.next();
            if (!userBinder.isMeet() || !userBinder.isMeetStarted() || TextUtils.isEmpty(userBinder.getName())) {
                iterator.remove();
                continue;
            }
            if (userBinder.isRecurringMeet()) {
                EntityBase origin = userBinder.copyForOriginalRecurrent();
                if (origin != null && !userBinder.getId().equals(origin.getId())) {
                    iterator.remove();
                }
            }
        }
        if (view != null) {
            view.showActionItems(ongoingMeets);
        }
    }

    /**
     * Both the subscription and the initial query report to meetListCallback for the current org
     * id. Does nothing when orgRepo was not created in setData().
     */
    private void registerOrgListeners() {
        if (orgRepo != null) {
            orgRepo.subscribe3(ProfileInteractorImpl.getInstance().getOrgId(), meetListCallback);
            orgRepo.queryContacts(ProfileInteractorImpl.getInstance().getOrgId(), meetListCallback);
        }
    }

    /**
     * Removes, in place, meets scheduled before one day ago or after four months ahead, as well as
     * expired meets. Example with the current time at day D: a meet at D minus two days or at D
     * plus five months is removed; one at D plus one month stays unless it is expired.
     */
    private List<UserBinder> filterMeetOutOfTimeRange(List<UserBinder> results) {
        if (results != null && !results.isEmpty()) {
            Log.d(TAG, "filterMeetOutOfTimeRange meets:" + results.size());
            Calendar from = Calendar.getInstance();
            from.add(Calendar.DATE, -1);
            long fromTime = from.getTimeInMillis();
            from.add(Calendar.DATE, 1);
            from.add(Calendar.MONTH, 4);
            long endTime = from.getTimeInMillis();

            Iterator<UserBinder> iterator = results.iterator();
            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                if (binder.getScheduledStartTime() > endTime || binder.getScheduledStartTime() < fromTime || BinderUtil2.isExpired(binder)) {
                    iterator.remove();
                    Log.d(TAG, "filterMeetOutOfTimeRange remove instant meet: " + binder);
                }
            }

            Log.d(TAG, "filterMeetOutOfTimeRange meets:" + results.size());
        }
        return results;
    }

    /**
     * Sorts projects in place and shows at most three. Example: five projects give three shown,
     * moreProjects 2, and moreRecentItems equal to the unread feed counts of the fourth and fifth
     * added together. With three or fewer, both counts are 0.
     */
    private void handleProjectDataChange() {
        Log.i(TAG, "handleProjectDataChange");
        sortBindersByComparator(projectBinders);

        if (projectBinders.size() <= 3) {
            if (view != null) {
                view.showBinderPage(projectBinders, 0, 0);
            }
        } else {
            List<UserBinder> pagesBinders = new ArrayList<>();
            int moreProjects = 0;
            int moreRecentItems = 0;
            for (int i = 0; i < projectBinders.size(); ++i) {
                UserBinder userBinder = projectBinders.get(i);
                if (i < 3) {
                    pagesBinders.add(userBinder);
                } else {
                    moreProjects++;
                    moreRecentItems += userBinder.getUnreadFeedCount();
                }
            }

            if (view != null) {
                view.showBinderPage(pagesBinders, moreProjects, moreRecentItems);
            }
        }
    }

    /**
     * Rebuilds relationItems from contacts and binders. A contact that is not pending becomes a
     * main row. A pending contact becomes a pending row only if it has a binder. Member binders
     * not claimed by a contact become pending rows. Shared binders become main rows unless they
     * are unavailable. The top three main rows are shown with counts for the rest; then the
     * refreshing flag is reevaluated and presence is queried.
     */
    private void handleRelationDataChange() {
        Log.i(TAG, "handleRelationDataChange");
        if (relationItems == null) {
            relationItems = new ArrayList<>();
        }
        // Cleared before the contactRepo check, so a missing repo leaves no stale rows, although
        // the view is not updated in that case.
        relationItems.clear();
        if (contactRepo == null) {
            return;
        }
        int moreCounts = 0;
        int moreTransactions = 0;

        List<ActionItem> pendingItems = new ArrayList<>();
        List<UserRelation> userRelationList = contactRepo.getAllContacts();
        Collection<UserBinder> binders = userBinderRepo.getMemberBinders();
        if (userRelationList != null) {
            for (UserRelation userRelation : userRelationList) {
                ActionItem actionItem = new ActionItem();
                actionItem.setParticipant(userRelation);
                /* Get the first valid binder */
                UserBinder userBinder = userBinderRepo.findFirstValidBinder(userRelation.getUserId());
                if (userBinder != null) {
                    actionItem.setBinder(userBinder);
                    // Removing the matched binder from binders keeps the loop below from adding it
                    // a second time as a pending row.
                    binders.remove(userBinder);
                } else {
                    UserBinder existBinder = userBinderRepo.findByUserId(userRelation.getUserId());
                    if (existBinder != null) {
                        actionItem.setBinder(existBinder);
                    }
                }

                if (userRelation.isPendingRelation()) {
                    if (actionItem.getBinder() != null) {
                        pendingItems.add(actionItem);
                    }
                } else {
                    relationItems.add(actionItem);
                }
            }

            for (UserBinder userBinder : binders) {
                // With this config flag on, inactive leftover binders are skipped completely and
                // do not count toward the pending total.
                if (AppConfig.isInactiveBinderHidden()) {
                    boolean inactive = userBinder.isInactive();
                    if (inactive) {
                        continue;
                    }
                }
                ActionItem actionItem = new ActionItem();
                actionItem.setBinder(userBinder);
                pendingItems.add(actionItem);
            }
        }

        Collection<UserBinder> sharedBinders = userBinderRepo.getSharedBinders();
        for (UserBinder userBinder : sharedBinders) {
            /* Filter invalid Shared board */
            UserBase userInfo = SessionManager.getInstance().getMeetingState().getRelationForUser(userBinder.getMeetInfo().getUserId());
            if (userInfo != null && userBinderRepo.findFirstValidBinder(userInfo.getUserId()) == null) {
                continue;
            }
            ActionItem actionItem = new ActionItem();
            actionItem.setBinder(userBinder);
            if (BinderUtil2.isUnavailableBinder(userBinder)) {
                pendingItems.add(actionItem);
            } else {
                relationItems.add(actionItem);
            }
        }
        // Sorting before trimming ensures the three rows kept are the highest ranked.
        sortRelations(relationItems);
        List<ActionItem> repoList = relationItems;
        // Example: six main rows and two pending rows. The binders of rows 3 to 5 add their unread
        // counts to moreTransactions, moreCounts becomes 6 - 3 + 2 = 5, and relationItems becomes
        // the first three rows. With three or fewer main rows, moreCounts is just the pending
        // count and moreTransactions stays 0.
        if (repoList.size() <= 3) {
            moreCounts = pendingItems.size();
        } else {
            for (int i = 3; i < relationItems.size(); ++i) {
                UserBinder userBinder = relationItems.get(i).getBinder();
                if (userBinder != null) {
                    moreTransactions += userBinder.getUnreadFeedCount();
                }
            }
            moreCounts = relationItems.size() - 3 + pendingItems.size();
            relationItems = relationItems.subList(0, 3);
        }

        if (view != null) {
            view.showPage(relationItems, moreCounts, moreTransactions);

            // The refreshing flag is reevaluated only after meetListCallback has delivered a list.
            if (meetList != null) {
                updateActionState();
            }
        }

        // Presence is queried even when no view is attached, using the trimmed rows.
        this.queryPresenceStatus();
    }

    private final Comparator<ActionItem> relationComparator = new Comparator<ActionItem>() {
        /**
         * 1.Items of unavailable binder should be put to tail
         * 2.Rank by action time in descending order
         * 3.Rank by order number in ascending if the action time is same
         */
        @Override
        public int compare(ActionItem item1, ActionItem item2) {
            UserBinder sOneBinder = item1.getBinder();
            UserBinder sTwoBinder = item2.getBinder();
            boolean oneUnavailable = false;
            boolean twoUnavailable = false;
            if (sOneBinder != null) {
                oneUnavailable = BinderUtil2.isUnavailableBinder(sOneBinder);
            }
            if (sTwoBinder != null) {
                twoUnavailable = BinderUtil2.isUnavailableBinder(sTwoBinder);
            }

            if (oneUnavailable && !twoUnavailable) {
                return 1;
            } else if (!oneUnavailable && twoUnavailable) {
                return -1;
            } else {
                // Example: two available items with sort times 200 and 100 put the 200 item first.
                // Equal times fall back to the lower order number, but only when both items have a
                // participant; otherwise they compare as equal.
                long sTimeOne = sortTime(item1);
                long sTimeTwo = sortTime(item2);
                if (sTimeOne < sTimeTwo) {
                    return 1; /* 1 > 2 */
                } else if (sTimeOne > sTimeTwo) {
                    return -1; /* 1 < 2 */
                }
                UserRelation relationOne = item1.getParticipant();
                UserRelation relationTwo = item2.getParticipant();
                if (relationOne != null && relationTwo != null) {
                    int orderOne = relationOne.getOrderNumber();
                    int orderTwo = relationTwo.getOrderNumber();
                    if (orderOne > orderTwo) {
                        return 1; /* 1 > 2 */
                    } else if (orderOne < orderTwo) {
                        return -1; /* 1 < 2 */
                    }
                }
            }
            return 0;
        }

        // Uses the binder's sort time when there is a binder, otherwise the participant's creation
        // time, and 0 when there is neither, so such rows sort after every available row that has
        // a time.
        public long sortTime(ActionItem item) {
            UserBinder binder = item.getBinder();
            UserBase binderUser = item.getParticipant();
            if (binder != null) {
                return BinderUtil2.getSortTime(binder);
            } else if (binderUser != null) {
                return binderUser.getCreatedTime();
            }
            return 0;
        }
    };

    @Override
    public void onProcessResult(final int total, final int done, final int pending) {
        Log.d(TAG, "onProcessResult");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.showUnreadCounts(total, done, pending);
                }
            }
        });
    }

    /**
     * Uses the first profile tag with key qrcode_url. With no such tag, the cover image is
     * cleared. When the scanner module is absent and an installer exists, the module is installed
     * and this method runs again once the state reaches INSTALLED. Otherwise an image is generated
     * from the tag value with size argument 600.
     */
    private void refreshQrScanner() {
        MxTag sInviteTag = null;
        for (MxTag it : ProfileInteractorImpl.getInstance().getTags()) {
            if ("qrcode_url".equals(it.getKey())) {
                sInviteTag = it;
                break;
            }
        }

        if (sInviteTag != null) {
            QRScannerModule qrScanner = (QRScannerModule) ModuleManager.getModule(QRScannerProvider.class);
            // If the module is absent and there is no installer, neither branch renders anything,
            // because the else branch also requires a non-null scanner.
            if (ModuleManager.getInstaller() != null
                    && qrScanner == null) {
                ModuleManager.getInstaller().install("QRScanner", new ModuleManager.ModuleInstallListener() {
                    @Override
                    public void onInstallStateChanged(ModuleManager.InstallState installState) {
                        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", installState);
                        if (installState == ModuleManager.InstallState.INSTALLED) {
                            refreshQrScanner();
                        }
                    }
                });
            } else {
                if (view != null && qrScanner != null) {
                    view.showCoverImage(qrScanner.generate(sInviteTag.getValue(), 600), true);
                }
            }
        } else {
            if (view != null) {
                view.showCoverImage(null, false);
            }
        }
    }

    /**
     * Requires processingTracker to be set; the counts array is read without a null check. When
     * total equals done plus pending, zeros are shown instead. Example: 5, 3, 2 shows 0, 0, 0,
     * while 5, 2, 1 shows 5, 2, 1.
     */
    private void getProcessingInfo() {
        Log.d(TAG, "getProcessingInfo");
        int[] sCounts = processingTracker.getProgressCounts();
        if (sCounts[0] == (sCounts[1] + sCounts[2])) {
            if (view != null) {
                view.showUnreadCounts(0, 0, 0);
            }
        } else {
            if (view != null) {
                view.showUnreadCounts(sCounts[0], sCounts[1], sCounts[2]);
            }
        }
    }

    /**
     * Caching is enabled on each binder only while Collections.sort runs the comparator, and is
     * then switched off again for every binder in the list.
     */
    private void sortBindersByComparator(@NonNull List<UserBinder> binderList) {
        for (UserBinder userBinder : binderList) {
            userBinder.setCacheEnabled(true);
        }

        Collections.sort(binderList, binderComparator);

        for (UserBinder userBinder : binderList) {
            userBinder.setCacheEnabled(false);
        }
    }

    /**
     * Active binders come first, then binders by sort time, newest first. Equal times compare as
     * equal, and Collections.sort is stable, so such binders keep their input order.
     */
    private final Comparator<UserBinder> binderComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder binder1, UserBinder binder2) {
            boolean inactive1 = binder1.isInactive();
            boolean inactive2 = binder2.isInactive();
            if (inactive1 && !inactive2) {
                return 1; /* 1 > 2 */
            } else if (!inactive1 && inactive2) {
                return -1; /* 1 < 2 */
            } else {
                long sTimeOne = BinderUtil2.getSortTime(binder1);
                long sTimeTwo = BinderUtil2.getSortTime(binder2);
                if (sTimeOne < sTimeTwo) {
                    return 1; /* 1 > 2 */
                } else if (sTimeOne > sTimeTwo) {
                    return -1; /* 1 < 2 */
                }
            }
            return 0;
        }
    };

    /**
     * Null or empty input returns without touching any list. The project, group and inbox lists
     * are rebuilt from the input.
     */
    private void classifyBinders(List<UserBinder> userBinders) {
        if (userBinders == null || userBinders.isEmpty()) {
            return;
        }

        projectBinders.clear();
        groupBinders.clear();
        inboxBinders.clear();

        // A binder that is none of inbox, group or project ends up in none of the three lists.
        for (UserBinder userBinder : userBinders) {
            if (userBinder.isInbox()) {
                inboxBinders.add(userBinder);
            } else if (userBinder.isBoardType100()) {
                groupBinders.add(userBinder);
            } else if (userBinder.isGenericBoard()) {
                projectBinders.add(userBinder);
            }
        }
        // Redraws every section, including ongoing meets, even though this method does not change
        // that list.
        refreshAllSections();
    }

    /**
     * Ongoing meets are drawn first, then inbox, then projects, then the group feed.
     */
    private void refreshAllSections() {
        handleOngoingMeetDataChange();
        handleInboxDataChange();
        handleProjectDataChange();
        updateFeedBinders();
    }

    /**
     * Needs both meetCache and an attached view. Each meet entity gets every org binder whose
     * board id equals the entity's binder id, compared null-safe, so the last match in binderList
     * wins. The list is then shown. The local meetList shadows the field, which is left unchanged.
     */
    private void attachBindersToMeets() {
        if (meetCache == null || view == null) {
            return;
        }
        List<UserBinder> binderList = SessionManager.getInstance().getOrgManager().retrieve();
        List<BinderEntity> meetList = meetCache.getList();
        if (binderList != null && meetList.size() > 0) {
            for (UserBinder userBinder : binderList) {
                for (BinderEntity binderEntity : meetList) {
                    if (UrlUtils.equalsNullSafe(userBinder.getBoardId(), binderEntity.getBinderId())) {
                        binderEntity.setUserBinder(userBinder);
                    }
                }
            }
        }
        view.showCompletedTodos(meetList);
    }

    /**
     * Passes the cache's created, deleted and updated entity lists to three separate view methods.
     */
    BaseRepo.OnRepoChangedListener<BinderEntity> cacheChangeListener = new BaseRepo.OnRepoChangedListener<BinderEntity>() {
        @Override
        public void onCreated(List<BinderEntity> list) {
            if (view != null) {
                view.showTodoItems(list);
            }
        }

        @Override
        public void onDeleted(List<BinderEntity> list) {
            if (view != null) {
                view.appendTodoItems(list);
            }
        }

        @Override
        public void onUpdated(List<BinderEntity> list) {
            if (view != null) {
                view.showTodos(list);
            }
        }
    };

    /**
     * Updates and deletions of org binders call showTodos(null); creations relink binders to meets
     * and redisplay the list.
     */
    ChangeListener<UserBinder> orgBinderListener = new ChangeListener<UserBinder>() {
        @Override
        public void onUpdated2(Collection<UserBinder> collection) {
            if (view != null) {
                view.showTodos(null);
            }
        }

        @Override
        public void onDeleted2(Collection<UserBinder> collection) {
            if (view != null) {
                view.showTodos(null);
            }
        }

        @Override
        public void onCreated2(Collection<UserBinder> collection) {
            attachBindersToMeets();
        }
    };

    /**
     * Updates and deletions are passed to the view incrementally; creations trigger a full reread
     * of the binder manager's list.
     */
    ChangeListener<UserBinder> binderManagerListener = new ChangeListener<UserBinder>() {
        @Override
        public void onUpdated2(Collection<UserBinder> collection) {
            if (view != null) {
                view.updateOverdueBinders(collection);
            }
        }

        @Override
        public void onDeleted2(Collection<UserBinder> collection) {
            if (view != null) {
                view.removeOverdueBinders(collection);
            }
        }

        @Override
        public void onCreated2(Collection<UserBinder> collection) {
            refreshUserBinderList();
        }
    };

    /**
     * Stores the delivered list in meetList before updateActionState() reads it. An error only
     * turns refreshing off and keeps the previous list.
     */
    private Callback<List<BinderEntity>> meetListCallback = new Callback<List<BinderEntity>>() {
        @Override
        public void onCompleted(List<BinderEntity> list) {
            meetList = list;
            updateActionState();
        }

        @Override
        public void onError(int errorCode, String message) {
            if (view != null) {
                view.setRefreshing(false);
            }
        }
    };

    /**
     * Only rows that have a binder get caching switched on and off around the sort; rows with only
     * a participant are left alone.
     */
    private void sortRelations(List<ActionItem> relations) {
        for (ActionItem relation : relations) {
            EntityBase binder = relation.getBinder();
            if (binder != null) {
                binder.setCacheEnabled(true);
            }
        }

        Collections.sort(relations, relationComparator);

        for (ActionItem relation : relations) {
            EntityBase binder = relation.getBinder();
            if (binder != null) {
                binder.setCacheEnabled(false);
            }
        }
    }

    /**
     * Queries the presence status of the current contacts and binders and refreshes the view on success.
     */
    private void queryPresenceStatus() {
        if (relationItems == null) {
            return;
        }
        List<UserBase> userList = new ArrayList<>();
        // Each row contributes its participant, or its binder's meet info when there is no
        // participant; rows with neither are skipped.
        for (ActionItem item : relationItems) {
            if (item.getParticipant() != null) {
                userList.add(item.getParticipant());
            } else if (item.getBinder() != null) {
                userList.add(item.getBinder().getMeetInfo());
            }
        }
        // Requires setData() to have set chatRepo; it is used without a null check. A failure is
        // only logged.
        chatRepo.queryPresenceForUsers(userList, new Callback<Void>() {
            @Override
            public void onCompleted(Void object) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.showEmptyView();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onChanged() {
        MepClientInternal.RefreshListener refreshListener = MepClientInternal.getRefreshListener();
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
        this.loadQuickLinks();
        boolean meetCacheEnabled = SessionManager.getInstance().getSessionInfo().getGroup().isAcdEnabled();
        if (meetCacheEnabled) {
            meetCache.setOnChangedListener(cacheChangeListener);
            this.attachBindersToMeets();
        } else {
            if (view != null) {
                view.showCompletedTodos(null);
            }
        }
        boolean binderListEnabled = SessionManager.getInstance().getSessionInfo().getGroup().isServiceRequestEnabled();
        if (binderListEnabled) {
            if (view != null) {
                view.setRefreshing(true);
            }
            this.registerOrgListeners();
            SessionManager.getInstance().getBinderManager().addListener(binderManagerListener);
            refreshUserBinderList();
        } else {
            if (view != null) {
                view.setRefreshing(false);
            }
        }
    }

    /**
     * Adds each started meet whose RSVP status is not 20 to ongoingMeets and redraws that section.
     * For the shared section it then removes instant meets and meets outside one day ago to four
     * months ahead from the caller's list in place; without a view, the list is not filtered.
     */
    @Override
    public void onMeetsCreated(List<UserBinder> binders) {
        Log.i(TAG, "onMeetsCreated: " + binders);
        for (UserBinder binder : binders) {
            if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                ongoingMeets.add(binder);
            }
        }

        handleOngoingMeetDataChange();
        if (view != null) {
            view.showSharedBinders(filterMeetOutOfTimeRange(filterInstantMeets(binders)));
        }
    }

    /**
     * Adds each binder to the first matching category and redraws only the sections whose flag was
     * set. Unlike onUserBindersUpdated(), there is no contains check before adding, and relation
     * binders are not handled here.
     */
    @Override
    public void onUserBindersAdded(List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersCreated: " + binders);
        boolean isInboxUpdated = false;
        boolean isDirectUpdated = false;
        boolean isProjectUpdated = false;

        for (UserBinder binder : binders) {
            if (binder.isInbox()) {
                inboxBinders.add(binder);
                isInboxUpdated = true;
            } else if (binder.isBoardType100()) {
                groupBinders.add(binder);
                isDirectUpdated = true;
            } else if (binder.isGenericBoard()) {
                projectBinders.add(binder);
                isProjectUpdated = true;
            }
        }

        if (isInboxUpdated) {
            handleInboxDataChange();
        }

        if (isProjectUpdated) {
            handleProjectDataChange();
        }

        if (isDirectUpdated) {
            updateFeedBinders();
        }
    }

    /**
     * Starts at most one timer: a second call keeps the existing one. The first run has delay 0,
     * and 5 * 60 * 1000 = 300,000 ms repeats the meet refresh every five minutes.
     */
    @Override
    public void refreshItems() {
        Log.i(TAG, "startTimer");
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshMeetList();
                        }
                    });
                }
            }, 0, 5 * 60 * 1000);
        }
    }

    /**
     * A registered leave listener takes precedence, then a join listener; either one ends the
     * method without starting a call. The client delegate must be a MEPClientDelegate for the
     * casts to work. Only when neither listener is set does loading show and a call start.
     */
    @Override
    public void showBinderOptions(UserBinder binder, UserRelation relation) {
        Log.d(TAG, "startAudioCall()");
        MeetEvents.UserLeaveListener leaveListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getChatListener();
        if (leaveListener != null) {
            Log.i(TAG, "startAudioCall: didTapCall");
            if (binder != null) {
                leaveListener.onUserLeft(new MEPChatImpl(new ChatImpl(binder)), null);
            } else if (relation != null) {
                leaveListener.onUserLeft(null, new UserImpl(relation));
            }
            return;
        }

        MeetEvents.UserJoinListener joinListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getSettingsListener();
        if (joinListener != null) {
            Log.i(TAG, "startAudioCall: didTapMeetNow");
            if (binder != null) {
                joinListener.onUserJoined(new MEPChatImpl(new ChatImpl(binder)), null);
            } else if (relation != null) {
                joinListener.onUserJoined(null, new UserImpl(relation));
            }
            return;
        }

        if (view != null) {
            view.showLoading();
        }

        // Without a binder, one is first created for the relation. ConfirmRelationCallback then
        // fetches it by id, and QueryBinderCallback hands it to doStartAudioCall() together with
        // the same relation.
        if (binder == null) {
            Log.d(TAG, "confirmRelation()");
            cacheHelper.createFileUrl(relation, AppUiUtils.getInvitationMessage(), false, new ConfirmRelationCallback(this, relation));
        } else {
            doStartAudioCall(binder, relation);
        }
    }

    /**
     * Removes the deleted meets from ongoingMeets, redraws that section, and passes the deleted
     * list to showBinders().
     */
    @Override
    public void onMeetsDeleted(List<UserBinder> binders) {
        Log.i(TAG, "onMeetsDeleted: " + binders);
        for (UserBinder binder : binders) {
            ongoingMeets.remove(binder);
        }

        handleOngoingMeetDataChange();
        if (view != null) {
            view.showBinders(binders);
        }
    }

    /**
     * Adds a binder to its category only if the list does not contain it yet, then redraws only
     * the flagged sections. Relation binders are not stored in any list; they trigger a full
     * rebuild of the relation section.
     */
    @Override
    public void onUserBindersUpdated(List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersUpdated: " + binders);

        boolean isInboxUpdated = false;
        boolean isRelationUpdated = false;
        boolean isProjectUpdated = false;
        boolean isDirectUpdated = false;
        for (UserBinder binder : binders) {
            if (binder.isInbox()) {
                if (!inboxBinders.contains(binder)) {
                    inboxBinders.add(binder);
                }
                isInboxUpdated = true;
            } else if (binder.isRelation()) {
                isRelationUpdated = true;
            } else if (binder.isBoardType100()) {
                if (!groupBinders.contains(binder)) {
                    groupBinders.add(binder);
                }
                isDirectUpdated = true;
            } else if (binder.isGenericBoard()) {
                if (!projectBinders.contains(binder)) {
                    projectBinders.add(binder);
                }
                isProjectUpdated = true;
            }
        }

        if (isInboxUpdated) {
            handleInboxDataChange();
        }

        if (isRelationUpdated) {
            handleRelationDataChange();
        }

        if (isProjectUpdated) {
            handleProjectDataChange();
        }

        if (isDirectUpdated) {
            updateFeedBinders();
        }

        // Posted on the default EventBus on every call, with the full input list and 220, even
        // when no category matched.
        EventBus.getDefault().post(new ItemPayload(binders, 220));
    }

    /**
     * Copies the transactions into a new list before splitting them, then shows the resulting
     * counts. Requires userRepo to have been set by setData().
     */
    public void refreshBinderList() {
        List<UserBinderTransaction> transactions = userRepo.retrieve();
        DashboardItems results = BinderTransactionUtils.splitTransactions(new ArrayList<>(transactions));
        if (view != null) {
            view.showItemCounts(results);
        }
    }

    /**
     * Each binder is removed from all three lists, and |= keeps a flag true once any remove()
     * succeeds. Example: one inbox binder plus one unknown binder set only isInboxUpdated, so only
     * the inbox is redrawn.
     */
    @Override
    public void onUserBindersRemoved(List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersDeleted: " + binders);
        boolean isInboxUpdated = false;
        boolean isProjectUpdated = false;
        boolean isDirectUpdated = false;
        for (UserBinder binder : binders) {
            isInboxUpdated |= inboxBinders.remove(binder);
            isDirectUpdated |= groupBinders.remove(binder);
            isProjectUpdated |= projectBinders.remove(binder);
        }

        if (isInboxUpdated) {
            handleInboxDataChange();
        }

        if (isProjectUpdated) {
            handleProjectDataChange();
        }

        if (isDirectUpdated) {
            updateFeedBinders();
        }
    }

    @Override
    public void registerConnectionStatus() {
        Log.d(TAG, "registerConnectionStatus: ");
        // Does nothing after cleanup(), because cleanup() sets connectionMonitor to null.
        if (connectionMonitor != null) {
            connectionMonitor.observeStatus(connectionCallback);
        }
    }

    /**
     * Matches presence entries to the participants of the current rows by user id. A matched user
     * is removed from the working list, so if several entries carry the same id, only the first
     * sets the status. Rows without a participant are not updated. The view refreshes when at
     * least one user matched.
     */
    @Override
    public void onPresenceChanged(Collection<PresenceInteractor.PresenceData> presentities) {
        if (presentities == null || presentities.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
            return;
        }

        if (relationItems == null) {
            return;
        }

        Log.i(TAG, "PresenceData: " + presentities);
        List<UserBase> userList = new ArrayList<>();
        for (ActionItem item : relationItems) {
            UserRelation participant = item.getParticipant();
            if (participant != null) {
                userList.add(participant);
            }
        }
        boolean isUpdated = false;
        for (PresenceInteractor.PresenceData data : presentities) {
            for (Iterator<UserBase> iterator = userList.iterator(); iterator.hasNext(); ) {
                UserBase user = iterator.next();
                if (user != null && user.getUserId() != null && !TextUtils.isEmpty(user.getUserId())) {
                    if (data.userId.equals(user.getUserId())) {
                        user.setPresenceStatus(data.status);
                        iterator.remove();
                        isUpdated = true;
                    }
                } else {
                    Log.e(TAG, "onPresentitiesUpdated user is null or userId is null");
                }
            }
        }

        if (isUpdated && view != null) {
            Log.i(TAG, "updateRelationData");
            view.showEmptyView();
        }
    }

    /**
     * Requires setData() to have run first, because userRepo is used without a null check. The
     * view is stored before anything loads, so every section can render. While the profile is
     * upgrading, feeds, meets and org lists are skipped; onArchived() loads them later. The QR
     * cover and the tag listener come last.
     */
    @Override
    public void attachView(DashboardView v) {
        Log.i(TAG, "onViewCreate");
        view = v;
        handleRelationDataChange();

        if (binderLoader != null) {
            binderLoader.fetchAllUserBinders(false, new Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> binders) {
                    // The fetched collection is copied into a list for classifyBinders(); an empty
                    // result leaves the category lists untouched.
                    List<UserBinder> categoryBinders = new ArrayList<>(binders);

                    classifyBinders(categoryBinders);
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }

        if (meetRepo != null) {
            meetRepo.loadBinders(null);
        }

        // registerConnectionStatus() passes this callback, which is assigned only from this point on.
        connectionCallback = new Callback<Integer>() {
            @Override
            public void onCompleted(Integer result) {
                Log.i(TAG, "Connection status changed to {}", result);
                if (view != null) {
                    view.showBadgeCount(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "Connection status errorCode = {}, message = {}", errorCode, errorMessage);
            }
        };
        ProfileInteractorImpl.getInstance().addEventListener(this);
        SessionManager.getInstance().getChatManager().addListener(this);

        if (chatRepo != null) {
            chatRepo.addPresenceUpdateListener(this);
        }

        userRepo.addListener(this);
        refreshBinderList();

        if (processingTracker != null) {
            processingTracker.addListener(this);
        }
        getProcessingInfo();
        loadQuickLinks();

        if (ProfileInteractorImpl.getInstance().getUpgradeState() != BinderController.UpgradeState.UPGRADING) {
            loadGeneralFeeds();
            attachBindersToMeets();
            boolean binderListEnabled = SessionManager.getInstance().getSessionInfo().getGroup().isServiceRequestEnabled();
            if (binderListEnabled) {
                registerOrgListeners();
                SessionManager.getInstance().getBinderManager().addListener(binderManagerListener);
                refreshUserBinderList();
            }
        }

        refreshQrScanner();

        ProfileInteractorImpl.getInstance().addTagListener(this);
    }

    /**
     * Stops the timer started by refreshItems() and discards it, so a later refreshItems() creates
     * a new one. Expects refreshItems() to have run, because refreshTimer is used without a null
     * check.
     */
    @Override
    public void showProgress() {
        Log.i(TAG, "stopTimer");
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    /**
     * Does not clear view; detachView() does that. binderLoader, meetRepo, connectionMonitor and
     * cacheHelper are set to null here, while the other sources keep their references.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");

        if (binderLoader != null) {
            binderLoader.cleanup();
            binderLoader = null;
        }

        if (meetRepo != null) {
            meetRepo.cleanup();
            meetRepo = null;
        }

        if (connectionMonitor != null) {
            connectionMonitor.unregisterListener();
            connectionMonitor = null;
        }

        if (chatRepo != null) {
            chatRepo.removePresenceUpdateListener(this);
        }

        if (userRepo != null) {
            userRepo.removeListener(this);
        }

        if (processingTracker != null) {
            processingTracker.removeListener(this);
        }

        // The shared-binder listener is removed inside the contactRepo check because setData()
        // registers both together.
        if (contactRepo != null) {
            contactRepo.unregisterContactListener(contactListener);
            userBinderRepo.removeSharedListener(userBinderListener);
        }

        if (cacheHelper != null) {
            cacheHelper.cleanup();
            cacheHelper = null;
        }

        if (meetCache != null) {
            meetCache.cleanup();
        }

        if (orgRepo != null) {
            orgRepo.unsubscribe();
        }
        SessionManager.getInstance().getOrgManager().removeListener(orgBinderListener);
        ProfileInteractorImpl.getInstance().removeEventListener(this);
        SessionManager.getInstance().getChatManager().removeListener(this);
        // quickLinkListener and feedListener were registered once per interface, so each is
        // removed through both casts.
        SessionManager.getInstance().getTeamManager().removeListener((ChangeListener<UserBinder>) quickLinkListener);
        SessionManager.getInstance().getTeamManager().removeListener((SubscriptionFeedCache.SubscriptionFeedListener) quickLinkListener);
        SessionManager.getInstance().getProfileManager().removeListener((ChangeListener<UserBinder>) feedListener);
        SessionManager.getInstance().getProfileManager().removeListener((SubscriptionFeedLoader.FeedListener) feedListener);
        SessionManager.getInstance().getBinderManager().removeListener(binderManagerListener);
        ProfileInteractorImpl.getInstance().removeTagListener(this);
    }

    @Override
    public void onEntityUpdated(Binder2 entity) {

    }

    /**
     * Keeps ongoingMeets in step: a listed meet leaves when it is no longer started or its RSVP
     * status becomes 20, and an unlisted meet joins once it is started with another status. When a
     * view is attached, expired meets and meets outside one day ago to four months ahead are moved
     * from the caller's list to showBinders(), and the rest go to showFavoriteBinders().
     */
    @Override
    public void onMeetsUpdated(List<UserBinder> binders) {
        Log.i(TAG, "onMeetsUpdated: " + binders);

        for (UserBinder binder : binders) {
            if (ongoingMeets.contains(binder)) {
                if (!(binder.isMeetStarted() && binder.getRsvpStatus() != 20)) {
                    ongoingMeets.remove(binder);
                }
            } else {
                if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                    ongoingMeets.add(binder);
                }
            }
        }
        handleOngoingMeetDataChange();

        // Same window as filterMeetOutOfTimeRange(): from one day before the current time to four
        // months after it.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -1);
        long fromTime = from.getTimeInMillis();
        from.add(Calendar.DATE, 1);
        from.add(Calendar.MONTH, 4);
        long endTime = from.getTimeInMillis();

        if (view != null) {
            List<UserBinder> updateCalendarBinders = new ArrayList<>();
            Iterator<UserBinder> iterator = binders.iterator();
            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                if (BinderUtil2.isExpired(binder) || binder.getScheduledStartTime() > endTime || binder.getScheduledStartTime() < fromTime) {
                    updateCalendarBinders.add(binder);
                    iterator.remove();
                }
            }

            if (updateCalendarBinders.size() > 0) {
                view.showBinders(updateCalendarBinders);
            }

            if (binders.size() > 0) {
                view.showFavoriteBinders(binders);
            }
        }
    }

    @Override
    public void onSynced() {

    }

    @Override
    public void onOwnerChanged() {

    }

    @Override
    public void onRenamed() {

    }

    @Override
    public void onLocked() {

    }

    @Override
    public void onUnlocked() {

    }

    @Override
    public void onDeleted3() {

    }

    /**
     * Only drops the view; listeners stay registered and keep updating the fields until cleanup()
     * runs.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Creates or looks up every data source and registers this presenter and its listeners; the
     * Void argument is not used. orgRepo is created only when service requests are enabled at this
     * moment, and registerOrgListeners() does nothing without it.
     */
    @Override
    public void setData(Void intent) {
        Log.i(TAG, "initialize");

        binderLoader = new UserBinderInteractorImpl();
        binderLoader.addListener(this);

        chatRepo = SessionManager.getInstance().getPresenceManager();

        meetRepo = new MeetManager();
        meetRepo.addListener(this);

        connectionMonitor = new ConnectionObserver();

        userRepo = SessionManager.getInstance().getContactManager();
        processingTracker = TransactionProcessor.getInstance();
        contactRepo = SessionManager.getInstance().getPageManager();
        contactRepo.registerContactListener(contactListener);

        userBinderRepo = SessionManager.getInstance().getSyncManager();
        userBinderRepo.addSharedListener(userBinderListener);

        cacheHelper = new UserRelationInteractorImpl();
        cacheHelper.init(LoggerProvider.getInstance(), null);

        meetCache = new MeetCache();
        meetCache.setOnChangedListener(cacheChangeListener);

        SessionManager.getInstance().getOrgManager().addListener(orgBinderListener);

        quickLinkListener = new QuickLinkBinderListener();
        SessionManager.getInstance().getTeamManager().addListener((ChangeListener<UserBinder>) quickLinkListener);
        SessionManager.getInstance().getTeamManager().addListener((SubscriptionFeedCache.SubscriptionFeedListener) quickLinkListener);

        feedListener = new GeneralFeedListener();
        SessionManager.getInstance().getProfileManager().addListener((ChangeListener<UserBinder>) feedListener);
        SessionManager.getInstance().getProfileManager().addListener((SubscriptionFeedLoader.FeedListener) feedListener);
        if (SessionManager.getInstance().getSessionInfo().getGroup().isServiceRequestEnabled()) {
            orgRepo = new ChannelApiImpl();
        }
    }

    /**
     * Asks the tracker to process pending items; new counts reach the view through
     * onProcessResult().
     */
    @Override
    public void dismissGuide() {
        if (processingTracker != null) {
            processingTracker.processPending();
        }
    }

    /**
     * Initializes the session group again for the current org id before its flags are read, so the
     * ACD and service-request checks below see the new group. Unlike onChanged(), a disabled flag
     * does not clear the view or turn refreshing off.
     */
    @Override
    public void onArchived() {
        SessionManager.getInstance().getSessionInfo().initGroup(ProfileInteractorImpl.getInstance().getOrgId());
        Intent sIntent = new Intent("ACTION_SHOW_COLOR_MAIN_LOGO");
        LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(sIntent);

        loadGeneralFeeds();
        boolean meetCacheEnabled = SessionManager.getInstance().getSessionInfo().getGroup().isAcdEnabled();
        if (meetCacheEnabled) {
            meetCache.setOnChangedListener(cacheChangeListener);
            this.attachBindersToMeets();
        }
        boolean binderListEnabled = SessionManager.getInstance().getSessionInfo().getGroup().isServiceRequestEnabled();
        if (binderListEnabled) {
            this.registerOrgListeners();
            SessionManager.getInstance().getBinderManager().addListener(binderManagerListener);
            refreshUserBinderList();
        }
    }

    @Override
    public void startScheduledMeet(UserBinder binder) {
        // A started meet is joined through joinMeet(). Otherwise the meet is started, unless
        // another meet is already in progress. The peer is only logged.
        if (binder == null || !binder.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }
        if (binder.isMeetStarted()) {
            this.joinMeet(binder);
            return;
        }
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        BoardUser peer = BinderUtil2.getOtherMember(binder);
        Log.i(TAG, "startScheduledMeet: peer={}", peer);
        startMeet(binder);
    }

    /**
     * Shows progress and joins through a MeetImpl built from the binder. Success stores the
     * session and opens the binder; failure only hides progress.
     */
    @Override
    public void joinAudioCall(UserBinder binder) {
        if (view != null) {
            view.showProgress();
        }
        MeetImpl meetImpl = new MeetImpl(binder);
        LiveMeetManager.getInstance().joinAudioCall(meetImpl, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession session) {
                Log.i(TAG, "joinAudioCall: completed");
                CallSessionManager.getInstance().setCallSession(session);
                if (view != null) {
                    view.hideProgress();
                    view.showBinder(binder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Joins the meet of the given binder by its meet session key.
     *
     * @param binder
     */
    @Override
    public void joinMeet(UserBinder binder) {
        // Nothing happens while another meet is in progress or when the session key is empty, and
        // progress is shown only after both checks pass.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId" + binder.getMeetSessionKey());

        if (TextUtils.isEmpty(binder.getMeetSessionKey())) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().joinMeetByKey(binder.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(String mid) {
                // Applies the same meet flags as startMeet() before showing the returned id.
                LiveMeetManager.getInstance().applyMeetFlags(true, false);
                if (view != null) {
                    view.showMessage(mid);
                    view.hideProgress();
                }
            }

            @Override
            public void onPersonalRoomStatus(LiveMeetManager.PersonalRoomStatus status) {

            }
        }, null);
    }

    @Override
    public void unregisterConnectionStatus() {
        // Stops connection updates but keeps the monitor, unlike cleanup(), so registerConnectionStatus()
        // can observe again.
        Log.d(TAG, "unregisterConnectionStatus: ");
        if (connectionMonitor != null) {
            connectionMonitor.unregisterListener();
        }
    }

    /**
     * Only stops the refresh indicator; no data is reloaded.
     */
    @Override
    public void onRestored() {
        if (view != null) {
            view.stopRefreshing();
        }
    }

    /**
     * Registered with the team manager under both interfaces. Created binders fetch quick links
     * one binder at a time, deleted binders go to view.addBinders(), and feed changes are
     * converted into quick links.
     */
    private class QuickLinkBinderListener implements ChangeListener<UserBinder>, SubscriptionFeedCache.SubscriptionFeedListener {

        @Override
        public void onCreated2(Collection<UserBinder> entities) {
            if (entities != null) {
                for (UserBinder binder : entities) {
                    // One fetch runs per created binder, and each result is shown separately as it
                    // arrives; errors are not reported.
                    QuickLinkUtils.fetchQuickLinks(binder, new Callback<List<QuickLinkData>>() {
                        @Override
                        public void onCompleted(List<QuickLinkData> object) {
                            if (view != null) {
                                view.showQuickLinks(object);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated2(Collection<UserBinder> entities) {

        }

        @Override
        public void onDeleted2(Collection<UserBinder> entities) {
            if (view != null) {
                view.addBinders(entities);
            }
        }

        @Override
        public void onAdded(List<BinderFeed> feeds) {
            if (view != null) {
                view.showTransactions(feeds);
            }
        }

        /**
         * Unsupported platforms are removed from each feed's links before they are collected; null
         * feeds leave the view untouched.
         */
        @Override
        public void onChanged(List<BinderFeed> feeds) {
            if (feeds != null) {
                List<QuickLinkData> quickLinks = new ArrayList<>();
                for (BinderFeed feed : feeds) {
                    List<QuickLinkData> links = QuickLinkUtils.toQuickLinks(feed);
                    QuickLinkUtils.removeUnsupportedPlatforms(links);
                    if (links != null && !links.isEmpty()) {
                        quickLinks.addAll(links);
                    }
                }
                if (view != null) {
                    view.showQuickLinks(quickLinks);
                }
            }
        }

        /**
         * Unlike onChanged(), the links are not filtered for unsupported platforms before
         * replaceQuickLinks() is called.
         */
        @Override
        public void onRemoved(List<BinderFeed> feeds) {
            if (feeds != null) {
                List<QuickLinkData> quickLinks = new ArrayList<>();
                for (BinderFeed feed : feeds) {
                    List<QuickLinkData> links = QuickLinkUtils.toQuickLinks(feed);
                    if (links != null && !links.isEmpty()) {
                        quickLinks.addAll(links);
                    }
                }
                if (view != null) {
                    view.replaceQuickLinks(quickLinks);
                }
            }
        }
    }

    /**
     * Replaces all general feeds in the view; a failure is only logged and keeps the current
     * feeds.
     */
    private void loadGeneralFeeds() {
        GeneralFeedsUtil.loadAllFeeds(new Callback<List<GeneralFeedData>>() {
            @Override
            public void onCompleted(List<GeneralFeedData> object) {
                if (view != null) {
                    view.replaceGeneralFeeds(object);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Registered with the profile manager under both interfaces. Feed updates are shown, removed
     * feeds are passed to appendGeneralFeeds(), and each created binder loads its own feeds.
     */
    private class GeneralFeedListener implements ChangeListener<UserBinder>, SubscriptionFeedLoader.FeedListener {

        @Override
        public void onFeedsAdded(List<BinderFeed> feeds) {
            if (view != null) {
                view.showTransactionPage(feeds);
            }
        }

        @Override
        public void onFeedsUpdated(List<BinderFeed> feeds) {
            // Feeds that convert to null or empty data add nothing; null input leaves the view
            // untouched.
            if (feeds != null) {
                List<GeneralFeedData> generalFeeds = new ArrayList<>();
                for (BinderFeed feed : feeds) {
                    List<GeneralFeedData> dataList = GeneralFeedsUtil.toFeedData(feed);
                    if (dataList != null && !dataList.isEmpty()) {
                        generalFeeds.addAll(dataList);
                    }
                }
                if (view != null) {
                    view.showGeneralFeeds(generalFeeds);
                }
            }
        }

        @Override
        public void onFeedsRemoved(List<BinderFeed> feeds) {
            if (feeds != null) {
                List<GeneralFeedData> generalFeeds = new ArrayList<>();
                for (BinderFeed feed : feeds) {
                    List<GeneralFeedData> dataList = GeneralFeedsUtil.toFeedData(feed);
                    if (dataList != null && !dataList.isEmpty()) {
                        generalFeeds.addAll(dataList);
                    }
                }
                if (view != null) {
                    view.appendGeneralFeeds(generalFeeds);
                }
            }
        }

        @Override
        public void onCreated2(Collection<UserBinder> entities) {
            if (entities != null) {
                for (UserBinder binder : entities) {
                    // One load runs per created binder, and each result is shown separately;
                    // errors are not reported.
                    GeneralFeedsUtil.loadFeedsForBinder(binder, new Callback<List<GeneralFeedData>>() {
                        @Override
                        public void onCompleted(List<GeneralFeedData> object) {
                            if (view != null) {
                                view.showGeneralFeeds(object);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated2(Collection<UserBinder> entities) {

        }

        @Override
        public void onDeleted2(Collection<UserBinder> entities) {
            if (view != null) {
                view.removeBinders(entities);
            }
        }
    }

    /**
     * Any tag change reevaluates the QR cover, because the cover depends on whether a qrcode_url
     * tag exists and on its value.
     */
    @Override
    public void onTagAdded(MxTag tag) {
        refreshQrScanner();
    }

    @Override
    public void onTagUpdated(MxTag tag) {
        refreshQrScanner();
    }

    @Override
    public void onTagRemoved(MxTag tag) {
        refreshQrScanner();
    }

    /**
     * Any transaction change recomputes all counts from the full transaction list instead of
     * applying the change.
     */
    @Override
    public void onCreated2(Collection<UserBinderTransaction> collection) {
        refreshBinderList();
    }

    @Override
    public void onUpdated2(Collection<UserBinderTransaction> collection) {
        refreshBinderList();
    }

    @Override
    public void onDeleted2(Collection<UserBinderTransaction> collection) {
        refreshBinderList();
    }
}
