/*
 * Builds and keeps in step an in-memory list of relations, each a contact user with an optional
 * one-to-one chat, using the contact, binder and presence managers of the current session.
 * fetchRelations rebuilds that list from all contacts and attaches the first active binder of
 * social type 0 to each. Unless there are more than 1000 entries, it then queries presence, and it
 * always ends by handing a copy to the callback. setOnChangedListener registers a contact
 * listener, a binder listener, a presence listener and an EventBus subscription; these update the
 * shared list and pass created, updated and deleted batches to one OnRepoChangedListener. cleanup
 * removes them all and drops the managers, after which fetchRelations returns an empty list.
 */
package com.belrazo.sdk.relation.impl;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.mepsdk.impl.MEPChatImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.RelationUserImpl;
import com.belrazo.sdk.common.impl.UserStatusEvent;
import com.belrazo.sdk.common.model.RelationUser;
import com.belrazo.sdk.relation.model.MEPRelation;
import com.belrazo.sdk.relation.repo.MEPRelationRepo;
import com.belrazo.util.Log;

import app.binder.model.UserRelation;

import app.callback.Callback;
import app.callback.PresenceInteractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.board.BinderCache;
import app.board.PresenceManager;
import app.board.SearchManager;
import app.board.SessionManager;
import app.board.SnapshotListener;

public class MEPRelationRepoImpl implements MEPRelationRepo {
    private static final String TAG = "MEPRelationRepo";

    /**
     * Taken once from the SessionManager singleton; cleanup sets them to null, and the null checks
     * elsewhere treat that as a repo that no longer works.
     */
    private SearchManager relationManager;
    private BinderCache binderManager;
    private PresenceManager presenceManager;

    /**
     * At most one listener of each kind is held; registering a new one first removes the old one
     * from its manager.
     */
    private SnapshotListener<UserRelation> relationListener;
    private SnapshotListener<UserBinder> binderListener;
    private PresenceManager.PresenceUpdateListener presenceListener;

    /**
     * Shared cache: fetchRelations clears and refills it, while the contact and binder listeners
     * add, remove or patch entries in it.
     */
    private List<MEPRelation> relations = new ArrayList<>();

    public MEPRelationRepoImpl() {
        relationManager = SessionManager.getInstance().getPageManager();
        binderManager = SessionManager.getInstance().getSyncManager();
        presenceManager = SessionManager.getInstance().getPresenceManager();
    }

    @Override
    public void cleanup() {
        // The repo subscribes to EventBus only while a change listener is set, so the subscription
        // is checked first.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Each listener is removed before its manager reference is cleared; the manager fields
        // stay null, so the repo cannot be reused after cleanup.
        if(relationManager != null) {
            relationManager.unregisterContactListener(relationListener);
            relationManager = null;
            relationListener = null;
        }
        if(binderManager != null) {
            binderManager.removeMemberListener(binderListener);
            binderManager = null;
            binderListener = null;
        }
        if(presenceManager != null) {
            presenceManager.removePresenceUpdateListener(presenceListener);
            presenceManager = null;
            presenceListener = null;
        }
    }

    /**
     * Called by EventBus while the repo is subscribed; only events of type 0 are handled, and they
     * go through the same presence listener as manager updates, as a batch of one.
     */
    @Subscribe
    public void consumeUserStatusEvent(UserStatusEvent event) {
        Log.d(TAG, "consumeUserStatusEvent: event=" + event);
        if(event.getEventType() == 0) {
            if(presenceListener != null && event.getData() != null) {
                presenceListener.onPresenceChanged(Collections.singletonList(event.getData()));
            }
        }
    }

    /**
     * Puts a fresh RelationUserImpl around each cached relation's existing UserBase, skipping
     * relations that have no user or no user object, and then completes the callback.
     */
    private void completeFetch(ApiCallback<List<MEPRelation>> callback) {
        Log.d(TAG, "handleQueryPresencesResponse: ");
        for(MEPRelation relation : relations) {
            if(relation.getUser() == null) continue;
            // The casts rely on every cached user being a RelationUserImpl and every relation a
            // MEPRelationImpl, as this class builds them.
            UserBase userBase = ((RelationUserImpl)relation.getUser()).getUserObject();
            if(userBase == null) continue;
            ((MEPRelationImpl)relation).setUser(new RelationUserImpl(userBase));
        }

        if (callback != null) {
            // A copy is handed out, so later listener changes to the cache do not alter a list the
            // caller already holds.
            callback.onCompleted(new ArrayList<>(relations));
        }

    }

    /**
     * For each presence entry it scans every cached relation, so the cost is entries times
     * relations; for example, 2 entries against 3 relations with one match each makes 6
     * comparisons and 2 results.
     */
    private void handlePresenceUpdate(BaseRepo.OnRepoChangedListener<MEPRelation> listener, Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "PresenceData: " + data);
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated: data is null or empty");
            return;
        }

        List<MEPRelation> result = new ArrayList<>();
        for (PresenceInteractor.PresenceData presenceData : data) {
            for (MEPRelation relation : relations) {
                if(relation.getUser() == null) continue;
                UserBase userBase = ((RelationUserImpl)relation.getUser()).getUserObject();
                if(userBase == null) continue;
                // There is no break, so two cached relations with the same user ID both receive
                // the status and both appear in the result.
                if (TextUtils.equals(presenceData.userId, userBase.getUserId())) {
                    // Status and out-of-office data are written into the cached UserBase in place,
                    // so the cache itself holds the new presence, not only the emitted copy.
                    userBase.setPresenceStatus(presenceData.status);
                    userBase.setOutOfOfficeStatus(presenceData);
                    MEPRelationImpl impl = new MEPRelationImpl();
                    impl.setChat(relation.getChat());
                    impl.setUser(new RelationUserImpl(userBase));
                    result.add(impl);
                }
            }
        }
        // The listener is not called for an empty batch.
        if (!result.isEmpty()) {
            listener.onUpdated(result);
        }
    }

    private void queryPresences(Callback<Void> callback) {
        Log.d(TAG, "queryPresences: ");
        List<UserBase> userBases = new ArrayList<>();
        for (MEPRelation relation : relations) {
            RelationUser user = relation.getUser();
            if (user == null) continue;
            // The user object is added without a null check.
            userBases.add(((RelationUserImpl) user).getUserObject());
        }
        // After cleanup there is no presence manager, so the query fails at once with code 500.
        if (presenceManager != null) {
            presenceManager.queryPresenceForUsers(userBases, callback);
        } else {
            if (callback != null) {
                callback.onError(500, "invalid presence manager");
            }
        }
    }

    @Override
    public void fetchRelations(@Nullable ApiCallback<List<MEPRelation>> callback) {
        // After cleanup this returns an empty list, not an error.
        if (relationManager == null) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
            return;
        }

        // Clearing first drops any relations that onCreated2 added; the list is rebuilt only from
        // getAllContacts.
        relations.clear();

        List<String> userIds = new ArrayList<>();
        Map<String, MEPRelation> userIdRelationMap = new HashMap<>();

        // Get all relations
        Collection<UserRelation> contacts = relationManager.getAllContacts();
        for (UserRelation u : contacts) {
            // Build relations list
            MEPRelationImpl impl = new MEPRelationImpl();
            impl.setUser(new RelationUserImpl(u));
            // The relation is built before the validity check, but an invalid contact's relation
            // is thrown away, not cached.
            if(u.isInvalid()) continue;
            relations.add(impl);

            // Build userIds list
            String userId = u.getUserId();
            userIds.add(userId);
            // The map joins binder results back to their relations by user ID; if two contacts
            // share an ID, only the later one gets a chat.
            userIdRelationMap.put(userId, impl);
        }

        // get all binders by user ids
        if (!userIds.isEmpty()) {
            // One batched query covers every collected user ID.
            Map<String, Collection<UserBinder>> binders = binderManager.queryBinders(userIds);
            for (String userId : userIds) {
                Collection<UserBinder> userBinders = binders.get(userId);
                if (userBinders == null || userBinders.isEmpty()) {
                    continue;
                }
                // Get relation
                MEPRelation relation = userIdRelationMap.get(userId);
                if (relation == null) {
                    continue;
                }
                // find the first active chat of type 0
                UserBinder chat = null;
                // The first binder in collection order that has social type 0 and is not inactive
                // wins; later matches are ignored.
                for (UserBinder userBinder : userBinders) {
                    if (userBinder.getSocialType() == 0
                            && !userBinder.isInactive()) {
                        chat = userBinder;
                        break;
                    }
                }

                if (chat != null) {
                    ((MEPRelationImpl)relation).setChat(new MEPChatImpl(new ChatImpl(chat)));
                }
            }
        }

        // Large lists skip the presence query: 1001 relations complete at once, while exactly 1000
        // still query.
        if (relations.size() > 1000) {
            Log.d(TAG, "queryPresences: relations count is over than 1000");
            completeFetch(callback);
            return;
        }

        // Both outcomes call completeFetch, so a failed presence query only logs and the caller
        // still gets the list.
        queryPresences(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "queryPresences: success");
                completeFetch(callback);
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e(TAG, "queryPresences: errorCode={}, message={}", errorCode, msg);
                completeFetch(callback);
            }
        });
    }

    @Override
    public void setOnChangedListener(BaseRepo.OnRepoChangedListener<MEPRelation> listener) {
        Log.d(TAG, "setOnChangedListener: listener={}", listener);

        // Unlike cleanup, the manager references are kept here, so a later non-null listener can
        // register again.
        if (listener == null) {
            EventBus.getDefault().unregister(this);
            if (relationManager != null) {
                relationManager.unregisterContactListener(relationListener);
                relationListener = null;
            }
            if (binderManager != null) {
                binderManager.removeMemberListener(binderListener);
                binderListener = null;
            }
            if (presenceManager != null) {
                presenceManager.removePresenceUpdateListener(presenceListener);
                presenceListener = null;
            }
        } else {
            // Subscribing lets consumeUserStatusEvent receive status events for this listener.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            if (relationManager != null) {
                // Removing the earlier contact listener means the previous OnRepoChangedListener
                // stops getting contact events.
                if (relationListener != null) {
                    relationManager.unregisterContactListener(relationListener);
                }
                relationListener = new SnapshotListener<UserRelation>() {
                    // New contacts become relations, with a chat from findFirstValidBinder when a
                    // binder manager exists; unlike fetchRelations, there is no invalid-contact
                    // filter here.
                    @Override
                    public void onCreated2(Collection<UserRelation> data) {
                        Log.d(TAG, "onRelationsCreated: ");
                        List<MEPRelation> result = new ArrayList<>();
                        if (data != null) {
                            for (UserRelation user : data) {
                                MEPRelationImpl relation = new MEPRelationImpl();
                                relation.setUser(new RelationUserImpl(user));

                                // Get chat if exists
                                if (binderManager != null) {
                                    UserBinder chat = binderManager.findFirstValidBinder(user.getUserId());
                                    if (chat != null) {
                                        relation.setChat(new MEPChatImpl(new ChatImpl(chat)));
                                    }
                                }
                                result.add(relation);
                            }
                        }
                        // The new relations join the cache, so later update and delete events can
                        // match them; the listener is called even when data was null, with an
                        // empty list.
                        relations.addAll(result);
                        listener.onCreated(result);
                    }

                    // Each incoming contact is matched against the cache by Objects.equals between
                    // the cached UserBase and the UserRelation, and only the first match counts.
                    @Override
                    public void onUpdated2(Collection<UserRelation> data) {
                        Log.d(TAG, "onRelationsUpdated: ");
                        List<MEPRelation> result = new ArrayList<>();
                        for (UserRelation user : data) {
                            for (MEPRelation relation : relations) {
                                if(relation.getUser() == null) {
                                    Log.d(TAG, "onUpdated: no user object, ignore it!");
                                    continue;
                                }
                                // The cached relation is left as is; only the emitted copy gets
                                // the new user wrapper and a freshly looked-up chat.
                                if (Objects.equals(((RelationUserImpl)relation.getUser()).getUserObject(), user)) {
                                    RelationUser next = new RelationUserImpl(user);
                                    MEPRelationImpl impl = new MEPRelationImpl();
                                    impl.setUser(next);

                                    if (binderManager != null) {
                                        UserBinder chat = binderManager.findFirstValidBinder(user.getUserId());
                                        if (chat != null) {
                                            impl.setChat(new MEPChatImpl(new ChatImpl(chat)));
                                        }
                                    }
                                    result.add(impl);
                                    break;
                                }
                            }
                        }
                        if (!result.isEmpty()) {
                            listener.onUpdated(result);
                        }
                    }

                    // Removes the first cached relation whose user object equals the deleted
                    // contact and reports it with the user only, without its chat.
                    @Override
                    public void onDeleted2(Collection<UserRelation> data) {
                        Log.d(TAG, "onRelationsDeleted: ");
                        List<MEPRelation> result = new ArrayList<>();

                        for (UserRelation u : data) {
                            Iterator<MEPRelation> iterator = relations.iterator();
                            while (iterator.hasNext()) {
                                MEPRelation relation = iterator.next();
                                RelationUser user = relation.getUser();
                                Log.d(TAG, "onDeleted: cached item={}, cached user={}, deleted user={}", relation, user, u);
                                if(relation.getUser() == null) {
                                    Log.d(TAG, "onDeleted: no user object, ignore it!");
                                    continue;
                                }
                                if (Objects.equals(((RelationUserImpl)user).getUserObject(), u)) {
                                    MEPRelationImpl impl = new MEPRelationImpl();
                                    impl.setUser(relation.getUser());
                                    result.add(impl);
                                    // The iterator's own remove is used, because removing from the
                                    // list while looping over it would throw
                                    // ConcurrentModificationException.
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                        if (!result.isEmpty()) {
                            listener.onDeleted(result);
                        }
                    }

                    // Full snapshots are ignored; the cache is built only by fetchRelations and
                    // the incremental callbacks.
                    @Override
                    public void onSnapshot(Collection<UserRelation> data) {
                        // Do nothing
                    }
                };
                relationManager.registerContactListener(relationListener);
            }
            if (binderManager != null) {
                if (binderListener != null) {
                    binderManager.removeMemberListener(binderListener);
                }
                // Tracks changes to binders already attached to cached relations.
                binderListener = new SnapshotListener<UserBinder>() {
                    @Override
                    public void onSnapshot(Collection<UserBinder> data) {
                        // Do nothing
                    }

                    // A changed binder is matched by equality with the UserBinder behind each
                    // cached chat, and only the first match counts.
                    @Override
                    public void onUpdated2(Collection<UserBinder> data) {
                        Log.d(TAG, "onChatsUpdated: ");
                        List<MEPRelation> result = new ArrayList<>();
                        for (UserBinder binder : data) {
                            for (MEPRelation relation : relations) {
                                MEPChat current = relation.getChat();
                                if (current != null && binder.equals(((MEPChatImpl)current).getUserBinder2())) {
                                    // Unlike contact updates, the cached relation is patched in
                                    // place with the new chat, and the emitted copy shares that
                                    // same chat object.
                                    MEPChat next = new MEPChatImpl(new ChatImpl(binder));
                                    ((MEPRelationImpl)relation).setChat(next);
                                    MEPRelationImpl impl = new MEPRelationImpl();
                                    impl.setChat(next);

                                    RelationUser user = relation.getUser();
                                    if(user != null) {
                                        impl.setUser(new RelationUserImpl(((RelationUserImpl)user).getUserObject()));
                                    }
                                    result.add(impl);
                                    break;
                                }
                            }
                        }
                        if (!result.isEmpty()) {
                            listener.onUpdated(result);
                        }
                    }

                    // Created or deleted binders are not reflected; chats show up only through
                    // fetchRelations or contact events.
                    @Override
                    public void onCreated2(Collection<UserBinder> data) {
                        // Do nothing
                        Log.d(TAG, "onChatsCreated: ");
                    }

                    @Override
                    public void onDeleted2(Collection<UserBinder> data) {
                        // Do nothing
                        Log.d(TAG, "onChatsDeleted: ");
                    }
                };
                binderManager.addMemberListener(binderListener);
            }
            if (presenceManager != null) {
                if (presenceListener != null) {
                    presenceManager.removePresenceUpdateListener(presenceListener);
                }
                // The lambda captures the current listener, so presence updates always go to the
                // most recently set one.
                presenceListener = data -> handlePresenceUpdate(listener, data);
                presenceManager.addPresenceUpdateListener(presenceListener);
            }
        }
    }

    /**
     * The relation list is built asynchronously, so synchronous access is refused; callers must
     * use fetchRelations.
     */
    @NonNull
    @Override
    public List<MEPRelation> getList() {
        throw new UnsupportedOperationException("Use API fetchRelations() instead.");
    }
}
