/*
 * Keeps the sorted list of action items shown by an attached view, each holding a contact
 * relation, a binder or both, and rebuilds it on any create, update or delete from the contact,
 * member-binder or shared-binder repositories. setData must run first to fetch those repositories
 * and register the listeners; attachView then loads the list, and cleanup unregisters the
 * listeners. A tap is forwarded to a listener on the client delegate if one is set. Otherwise it
 * starts an audio call, first confirming the relation and fetching its binder when the item has
 * none.
 */
package app.binders;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import config.AppConfig;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.impl.MEPChatImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.BoardUser;
import app.binder.model.UserRelation;
import app.board.BinderCache;
import app.board.PresenceManager;
import app.board.SearchManager;
import app.board.SessionManager;
import app.board.SnapshotListener;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.ChatFileService;
import app.callback.PresenceInteractor;
import app.callback.UserRelationInteractorImpl;
import app.call.CallLauncher;
import app.deeplink.AppUiUtils;
import app.util.BinderUtil2;
import livechat.MEPClientDelegate;
import meet.call.CallSessionManager;
import dalrarix.MeetEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The presenter implementation for the pairing binder & peer
 */
public class ContactRelationPresenter implements ActionItemPresenter, SnapshotListener<UserBinder>, PresenceManager.PresenceUpdateListener {
    /**
     * Log tag also used by RelationConfirmCallback and BinderQueryCallback, which is why it is
     * package-private.
     */
    final static String TAG = "i0";

    /**
     * Null while no view is attached, and every use checks it first, including the callbacks in
     * this package, which read it directly because their results arrive asynchronously and may
     * come after detachView.
     */
    ActionItemView view;
    private SearchManager relationRepository;
    private BinderCache userBinderRepository;
    private ChatFileService relationHelper;
    private PresenceManager presenceManager;

    /**
     * Created lazily by reloadItems and cleared and refilled in place on each reload; the same
     * list object is passed to showActionItems and read by onPresenceChanged.
     */
    private List<ActionItem> items;
    private UserRelationInteractorImpl eventTracker;

    /**
     * Contact changes of any kind trigger a full rebuild; the snapshot callback does nothing, so
     * the list is first filled by attachView.
     */
    private final SnapshotListener<UserRelation> relationListener = new SnapshotListener<UserRelation>() {

        @Override
        public void onSnapshot(Collection<UserRelation> relations) {
        }

        @Override
        public void onCreated2(Collection<UserRelation> relations) {
            reloadItems();
        }

        @Override
        public void onUpdated2(Collection<UserRelation> relations) {
            reloadItems();
        }

        @Override
        public void onDeleted2(Collection<UserRelation> relations) {
            reloadItems();
        }
    };

    /**
     * Orders items in three tiers: binders reported unavailable go last, then newer sort time
     * first, then lower participant order number first. Example: sort times 200 and 100 return -1,
     * so the 200 item comes first; equal times with order numbers 3 and 5 put the 3 item first.
     */
    private final Comparator<ActionItem> itemComparator = new Comparator<ActionItem>() {
        @Override
        public int compare(ActionItem lhs, ActionItem rhs) {
            UserBinder lb = lhs.getBinder();
            UserBinder rb = rhs.getBinder() ;
            boolean leftInactiveBinder = false;
            boolean rightInactiveBinder = false;
            if (lb != null) {
                leftInactiveBinder = BinderUtil2.isUnavailableBinder(lb);
            }
            if (rb != null) {
                rightInactiveBinder = BinderUtil2.isUnavailableBinder(rb);
            }
            if (leftInactiveBinder && !rightInactiveBinder) {
                return 1; //Move the inactive binder to the end
            } else if (!leftInactiveBinder && rightInactiveBinder) {
                return -1;
            } else {
                long sortTimeL = sortTime(lhs);
                long sortTimeR = sortTime(rhs);

                if (sortTimeL < sortTimeR) {
                    return 1;
                } else if (sortTimeL > sortTimeR) {
                    return -1;
                } else {
                    UserRelation pl = lhs.getParticipant();
                    UserRelation pr = rhs.getParticipant();
                    // When either item has no participant the pair ties at 0, and because
                    // Collections.sort is stable such items keep the order in which reloadItems
                    // added them.
                    if (pl != null && pr != null) {
                        int ol = pl.getOrderNumber();
                        int or = pr.getOrderNumber();
                        if (ol > or) {
                            return 1;
                        } else if (ol < or) {
                            return -1;
                        }
                    }
                    return 0;
                }
            }
        }

        // A binder's time comes from BinderUtil2; a participant-only item falls back to the
        // relation's creation time, and an item with neither gets 0, so it sorts after any
        // positive time.
        public long sortTime(ActionItem item) {
            UserBinder b = item.getBinder();
            UserBase p = item.getParticipant();
            if (b != null) {
                return BinderUtil2.getSortTime(b);
            } else if (p != null) {
                return p.getCreatedTime();
            }
            return 0;
        }
    };

    /**
     * Rebuilds the whole list: one item per contact relation, then member binders left unmatched,
     * then shared binders, followed by a sort and a push to the view. A relation is matched to its
     * first valid binder first and to any binder of that user second.
     */
    private void reloadItems() {
        Log.i(TAG, "handleRelationDataChange");
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        // Runs after the clear, so a call before setData leaves an empty list and does not update
        // the view.
        if (relationRepository == null) return;
        List<UserRelation> allRelations = relationRepository.getAllContacts();
        // Copied so that matched binders can be removed without touching the repository; whatever
        // remains becomes binder-only items below.
        List<UserBinder> allMemberBinders = new ArrayList<UserBinder>(this.userBinderRepository.getMemberBinders());
        if (allRelations != null) {
            for (UserRelation c : allRelations) {
                ActionItem item = new ActionItem();
                item.setParticipant(c);
                UserBinder b = this.userBinderRepository.findFirstValidBinder(c.getUserId());
                if (b != null) {
                    item.setBinder(b);
                    // Removing the matched binder keeps the leftover loop below from adding it a
                    // second time.
                    allMemberBinders.remove(b);
                } else {
                    // Falls back to any binder of this user; a relation with no binder at all is
                    // still listed unless it is marked as binder-deleted.
                    b = userBinderRepository.findByUserId(c.getUserId());
                    if (null != b) {
                        item.setBinder(b);
                    } else if (c.isBinderDeleted()) {
                        // do not add the relation if the binder has been deleted.
                        continue;
                    }
                }
                items.add(item);
            }
            // Member binders with no matching relation become binder-only items; inactive ones are
            // left out only when AppConfig asks to hide them.
            for (UserBinder b : allMemberBinders) {
                if (AppConfig.shouldHideInactiveBinders() && b.isInactive()) {
                    continue;
                }
                ActionItem item = new ActionItem();
                item.setBinder(b);
                items.add(item);
            }
        }

        List<UserBinder> sharedBinders = this.userBinderRepository.getSharedBinders();
        for (UserBinder b : sharedBinders ) {
            // skip the shared binder when its peer is known but has no valid binder
            UserBase userInfo = SessionManager.getInstance().getMeetingState().getRelationForUser(b.getMeetInfo().getUserId());
            if( userInfo != null && userBinderRepository.findFirstValidBinder(userInfo.getUserId()) == null) {
                continue;
            }
            final ActionItem item = new ActionItem();
            item.setBinder(b);
            items.add(item);
        }

        sortItems(items);
        if (view != null) {
            view.showActionItems(items);
        }
    }

    /**
     * Must run before attachView and before any repository event: it fetches the repositories from
     * SessionManager, registers the contact, member-binder and shared-binder listeners, and
     * creates the tracker that onBinderTapped uses.
     */
    @Override
    public void setData(Void args) {
        presenceManager = SessionManager.getInstance().getPresenceManager();
        relationRepository = SessionManager.getInstance().getPageManager();
        relationRepository.registerContactListener(this.relationListener);
        userBinderRepository = SessionManager.getInstance().getSyncManager();
        userBinderRepository.addMemberListener(this);
        userBinderRepository.addSharedListener(userBinderListener);
        eventTracker = new UserRelationInteractorImpl();
        eventTracker.init(LoggerProvider.getInstance(), null);
    }

    /**
     * Loads the list at once so the new view gets items, then subscribes to presence updates;
     * presenceManager is null if setData has not run.
     */
    @Override
    public void attachView(ActionItemView actionItemView) {
        this.view = actionItemView;
        reloadItems();
        if (presenceManager != null) {
            presenceManager.addPresenceUpdateListener(this);
        }
    }

    /**
     * Only drops the view; the listeners stay registered and keep rebuilding items until cleanup.
     */
    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Takes one of three paths: forward to the delegate's getChatListener listener, else to its
     * getSettingsListener listener, else start an audio call here. When forwarding, a non-null
     * binder is sent as a chat and the relation is used only when the binder is null.
     */
    @Override
    public void onBinderTapped(final UserBinder binder, final UserRelation relation) {
        Log.d(TAG, "startAudioCall()");

        MeetEvents.UserLeaveListener leaveListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getChatListener();
        if (leaveListener != null) {
            Log.i(TAG, "startAudioCall: didTapCall");
            if (binder != null) {
                leaveListener.onUserLeft(new MEPChatImpl(new ChatImpl(binder)), null);
            } else if (relation != null) {
                leaveListener.onUserLeft(null, new UserImpl(relation));
            }
            // Returns even when both binder and relation are null, so neither the second listener
            // nor the call path is reached.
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

        if (null != view) {
            view.showLoading();
        }
        // An item without a binder first goes through RelationConfirmCallback, which fetches the
        // binder and comes back to placeAudioCall through BinderQueryCallback.
        if (null == binder) {
            Log.d(TAG, "confirmRelation()");
            eventTracker.createFileUrl(relation, AppUiUtils.getInvitationMessage(), false, new RelationConfirmCallback(this, relation));
        } else {
            placeAudioCall(binder, relation);
        }
    }

    /**
     * Package-private so BinderQueryCallback can call it. With a resolvable peer it starts an
     * audio-only call and leaves hiding the indicators to the call callback; without one it hides
     * them at once.
     */
    final void placeAudioCall(UserBinder binder, UserRelation relation) {
        Log.d(TAG, "doStartAudioCall()");
        binder.getMemberInfo();
        final BoardUser boardUser = BinderCache.getRelationPeer(binder.getBinder());
        if (boardUser != null) {
            CallLauncher.CallRequest request = new CallLauncher.CallRequest();
            request.videoEnabled = false;
            request.audioEnabled = true;
            request.sender = ProfileInteractorImpl.getInstance().getBinderInfo();
            request.binder = binder;

            request.meetNow = false;
            LiveMeetManager.getInstance().startAudioCall(null, new UserImpl(boardUser), request,
                    new ApiCallback<CallSession>() {
                        @Override
                        public void onCompleted(CallSession callSession) {
                            // The session is stored before the view is checked, so it is kept even
                            // if the view has been detached.
                            CallSessionManager.getInstance().setCallSession(callSession);
                            if (view != null) {
                                view.showTransactionDetail(boardUser);
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.w(TAG, "startAudioCall() onError, errorCode={}, message={}", errorCode, errorMsg);
                            if (view != null) {
                                // For error code 258 the loading indicator stays shown and only
                                // progress is hidden; every other code hides both.
                                if (errorCode != 258) {
                                    view.hideLoading();
                                }
                                view.hideProgress();
                            }
                        }
                    });
            // Skips the hiding below, since the asynchronous callback now owns the indicators.
            return;
        } else {
            Log.w(TAG, "Peer is null.");
        }
        if (view != null) {
            view.hideLoading();
            view.hideProgress();
        }
    }

    @Override
    public void onSnapshot(Collection<UserBinder> binders) {
    }

    @Override
    public void onCreated2(Collection<UserBinder> binders) {
        Log.i(TAG, "onUserBindersCreated: " + binders);
        reloadItems();
    }

    @Override
    public void onUpdated2(Collection<UserBinder> binders) {
        Log.i(TAG, "onUserBindersUpdated: " + binders);
        reloadItems();
    }

    @Override
    public void onDeleted2(Collection<UserBinder> binders) {
        Log.i(TAG, "onUserBindersDeleted: " + binders);
        reloadItems();
    }

    /**
     * Turns caching on for every binder only while sorting, as the comparator queries each
     * binder's availability and sort time many times, and turns it off again afterwards.
     */
    private void sortItems(List<ActionItem> list) {
        for (ActionItem item : list) {
            EntityBase b = item.getBinder();
            if (null != b) {
                b.setCacheEnabled(true);
            }
        }
        Collections.sort(list, itemComparator);
        for (ActionItem item : list) {
            EntityBase b = item.getBinder();
            if (null != b) {
                b.setCacheEnabled(false);
            }
        }
    }

    /**
     * Each step is null-guarded, so it can run even if setData never did; the view and the items
     * are left as they are.
     */
    @Override
    public void cleanup() {
        if (relationRepository != null) {
            relationRepository.unregisterContactListener(this.relationListener);
        }
        if (userBinderRepository != null) {
            userBinderRepository.removeMemberListener(this);
            userBinderRepository.removeSharedListener(this.userBinderListener);
        }

        if (presenceManager != null) {
            presenceManager.removePresenceUpdateListener(this);
        }

        if (relationHelper != null) {
            relationHelper.cleanup();
            relationHelper = null;
        }
        if (eventTracker != null) {
            eventTracker.cleanup();
            eventTracker = null;
        }
    }

    /**
     * Writes each reported status onto the matching participants of the current items, skipping
     * items without a participant, and then calls showEmptyState on the view; null or empty data
     * only logs an error.
     */
    @Override
    public void onPresenceChanged(Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "PresenceData: " + data);
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
            return;
        }
        if (items == null) {
            return;
        }
        List<UserRelation> relations = new ArrayList<>();
        for (ActionItem item : items) {
            UserRelation r = item.getParticipant();
            if (r != null) {
                relations.add(r);
            }
        }

        for (PresenceInteractor.PresenceData p : data) {
            // A matched relation is removed from the working list, so if the data holds two
            // entries for the same user, the status of the first entry is the one kept.
            for (Iterator<UserRelation> iter = relations.iterator(); iter.hasNext();) {
                UserBase r = iter.next();
                if (p.userId.equals(r.getUserId())) {
                    r.setPresenceStatus(p.status);
                    iter.remove();
                }
            }
        }

        if (view != null) {
            view.showEmptyState();
        }
    }

    /**
     * Asks presenceManager to query presence for the participants of the given items and calls
     * showEmptyState when the query succeeds; failures are only logged, and null or empty input
     * does nothing.
     */
    @Override
    public void setActionItems(List<ActionItem> actionItems) {
        if (actionItems == null || actionItems.isEmpty()) {
            return;
        }
        List<UserRelation> list = new ArrayList<>();
        for (ActionItem item : actionItems) {
            list.add(item.getParticipant());
        }
        presenceManager.queryPresenceForUsers(list, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.showEmptyState();
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", i, s);
            }
        });
    }

    /**
     * Shared-binder changes trigger the same full rebuild as contact and member-binder changes,
     * and its snapshot callback also does nothing.
     */
    private final SnapshotListener<UserBinder> userBinderListener = new SnapshotListener<UserBinder>() {

        @Override
        public void onSnapshot(Collection<UserBinder> ubs) {

        }

        @Override
        public void onCreated2(Collection<UserBinder> ubs) {
            reloadItems();
        }

        @Override
        public void onUpdated2(Collection<UserBinder> ubs) {
            reloadItems();
        }

        @Override
        public void onDeleted2(Collection<UserBinder> ubs) {
            reloadItems();
        }
    };
}
