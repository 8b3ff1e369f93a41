/*
 * Keeps a map, keyed by user id, of contacts whose relation status is 0, that are not hidden and
 * that have no active board, and pushes it to the view sorted newest-created first, with its size
 * to the count listener. Contact events arrive through contactCallback, registered on the page
 * manager, and binder events through the presenter itself, registered on the sync manager;
 * attachView registers both and cleanup removes both. A snapshot replaces the map, while created,
 * updated and deleted events edit it, and a newly created channel binder drops its peer.
 * openContact opens an existing local board for the contact or creates one first.
 */
package app.invites;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;

import app.binder.model.BoardUser;
import app.binder.model.UserRelation;
import app.board.BinderCache;
import app.board.SearchManager;
import app.board.SessionManager;
import app.board.SnapshotListener;
import app.board.UserRelationManager;
import app.callback.Callback;
import app.board.helpers.LocalBoardUtils;
import app.util.BinderUtil2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PendingInvitesPresenter implements InvitesPresenter, SnapshotListener<UserBinder> {
    private InvitesView view;
    private CountListener listener;

    /**
     * Both repositories are fetched from the session once, when the presenter is constructed.
     */
    private final BinderCache binderRepository = SessionManager.getInstance().getSyncManager();
    private final SearchManager contactRepository = SessionManager.getInstance().getPageManager();
    /**
     * Shared by every event handler below; replaced on a contact snapshot and edited in place by
     * the other events.
     */
    private Map<String, UserRelation> contacts = new HashMap<>();

    private final SnapshotListener<UserRelation> contactCallback = new SnapshotListener<UserRelation>() {
        // Drops inactive binders in place, so the collection passed in is changed.
        private void removeUnavailableBinders(Collection<UserBinder> binders) {
            final Iterator<UserBinder> iterator = binders.iterator();
            while (iterator.hasNext()) {
                final UserBinder binder = iterator.next();
                if (binder.isInactive()) {
                    iterator.remove();
                }
            }
        }
        // Keeps only entries with status 0 that are not hidden, changing the caller's collection
        // in place.
        private void removeInvalidContacts(Collection<UserRelation> relations) {
            // removes invalid entries from collection
            final Iterator<UserRelation> iter = relations.iterator();
            while (iter.hasNext()) {
                final UserRelation contact = iter.next();
                if (contact.getRelationStatus() != 0) {
                    iter.remove();
                } else if (contact.isHidden()) {
                    iter.remove();
                }
            }
        }
        @Override
        public void onSnapshot(Collection<UserRelation> relations) {
            removeInvalidContacts(relations);

            final Map<String, UserRelation> existing = new HashMap<>(relations.size());
            for (UserRelation contact : relations) {
                existing.put(contact.getUserId(), contact);
            }
            // remove contacts with existing boards
            if (!existing.isEmpty()) {
                // The result is keyed by user id; each key it returns is expected to map to a
                // collection that can be edited.
                final Map<String, Collection<UserBinder>> boards = binderRepository.queryBinders(existing.keySet());
                for (String userId : boards.keySet()) {
                    final Collection<UserBinder> activeBoards = boards.get(userId);
                    removeUnavailableBinders(activeBoards);
                    if (!activeBoards.isEmpty()) {
                        existing.remove(userId);
                    }
                }
            }
            contacts = existing;
            refreshView();
        }

        @Override
        public void onCreated2(Collection<UserRelation> relations) {
            removeInvalidContacts(relations);
            if (relations.isEmpty()) {
                return;
            }
            final Map<String, UserRelation> existing = new HashMap<>(relations.size());
            for (UserRelation contact : relations) {
                existing.put(contact.getUserId(), contact);
            }
            // remove contacts with existing boards
            final Map<String, Collection<UserBinder>> boards = binderRepository.queryBinders(existing.keySet());
            for (String userId : boards.keySet()) {
                final Collection<UserBinder> activeBoards = boards.get(userId);
                removeUnavailableBinders(activeBoards);
                if (!activeBoards.isEmpty()) {
                    existing.remove(userId);
                }
            }
            contacts.putAll(existing);
            refreshView();
        }

        @Override
        public void onUpdated2(Collection<UserRelation> relations) {
            // Each update is checked here. A contact that became invalid or hidden, or has an active
            // board, is removed from the map, and any other valid one is put or replaced.
            for (UserRelation contact : relations) {
                // Invalid or hidden updates remove the contact rather than being skipped, so a
                // contact that changes state leaves the list.
                if (contact.getRelationStatus() != 0) {
                    contacts.remove(contact.getUserId());
                    continue;
                }
                if (contact.isHidden()) {
                    contacts.remove(contact.getUserId());
                    continue;
                }
                final Collection<UserBinder> activeBoards = binderRepository
                        .queryBinders(Collections.singleton(contact.getUserId())).get(contact.getUserId());
                // Null means no binders are known for that user, so the contact is kept.
                if (activeBoards != null) {
                    removeUnavailableBinders(activeBoards);
                    if (!activeBoards.isEmpty()) {
                        contacts.remove(contact.getUserId());
                        continue;
                    }
                }
                // update contact entry
                contacts.put(contact.getUserId(), contact);
            }
            refreshView();
        }

        @Override
        public void onDeleted2(Collection<UserRelation> relations) {
            // Counts actual removals so the view refreshes only when the map changed.
            int counter = 0;
            for (UserRelation contact : relations) {
                final UserRelation removed = contacts.remove(contact.getUserId());
                if (removed != null) {
                    ++counter;
                }
            }
            if (counter > 0) {
                refreshView();
            }
        }
    };

    Comparator<UserBinder> binderComparator = (o1, o2) -> compareBinders(o1, o2);
    Comparator<UserRelation> contactComparator = (o1, o2) -> compareContacts(o1, o2);

    /**
     * Orders binders by the member's invited time, newest first; returns 0 when either member
     * cannot be found.
     */
    private static int compareBinders(UserBinder binder1, UserBinder binder2) {
        final BoardUser user1 = UserRelationManager.findMemberForBinder(binder1);
        final BoardUser user2 = UserRelationManager.findMemberForBinder(binder2);
        if (user1 != null && user2 != null) {
            return Long.compare(user2.getInvitedTime(), user1.getInvitedTime());
        }
        return 0;
    }

    /**
     * Newest first: a contact created at 200 sorts before one created at 100.
     */
    private static int compareContacts(UserRelation c1, UserRelation c2) {
        return Long.compare(c2.getCreatedTime(), c1.getCreatedTime());
    }

    /**
     * The count listener is told even with no view attached; the view gets a sorted copy, not the
     * map's values.
     */
    private void refreshView() {
        if (listener != null) {
            // update count
            listener.onCountChanged2(contacts.size());
        }

        if (view == null) {
            return;
        }
        final List<UserRelation> sorted = new ArrayList<>(contacts.values());
        Collections.sort(sorted, contactComparator);
        view.showContacts(sorted);
    }

    @Override
    public void cleanup() {
        // The view is cleared first so that pending openContact callbacks skip it, then both
        // listeners are unregistered.
        this.view = null;
        contactRepository.unregisterContactListener(contactCallback);
        binderRepository.removeMemberListener(this);
    }

    @Override
    public void attachView(InvitesView view) {
        // Sets the view before registering, since events arriving after registration call
        // refreshView, which needs it.
        this.view = view;
        contactRepository.registerContactListener(contactCallback);
        binderRepository.addMemberListener(this);
    }

    @Override
    public void onSnapshot(Collection<UserBinder> binders) {
        // do nothing
    }

    @Override
    public void onCreated2(Collection<UserBinder> binders) {
        int counter = 0;
        for (UserBinder binder : binders) {
            if (!BinderUtil2.isChannelBinder(binder)) {
                continue;
            }
            UserBase peer = BinderUtil2.getPeerOfBinderRelation(binder);
            if (peer != null) {
                if (contacts.remove(peer.getUserId()) != null) {
                    ++counter;
                }
            }
        }
        if (counter != 0) {
            refreshView();
        }
    }

    @Override
    public void onUpdated2(Collection<UserBinder> binders) {
        // do nothing
    }

    @Override
    public void onDeleted2(Collection<UserBinder> binders) {
        // do nothing
    }

    @Override
    public void setData(CountListener countListener) {
        listener = countListener;
    }

    /**
     * An existing local board for the user opens at once; otherwise one is created asynchronously,
     * and the callbacks check the view because cleanup may have cleared it by then.
     */
    public void openContact(UserRelation contact) {
        final UserBinder localBoard = SessionManager.getInstance().getSyncManager().findByUserId(contact.getUserId());
        if (localBoard == null) {
            // create
            LocalBoardUtils.createLocalBoardForUser(contact, new Callback<String>() {
                @Override
                public void onCompleted(String boardId) {
                    if (view != null) {
                        view.openBinder(boardId);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (view != null) {
                        view.showError(message);
                    }
                }
            });
        } else {
            // open
            if (view != null) {
                view.openBinder(localBoard.getBoardId());
            }
        }
    }

    @Override
    public void detachView() {

    }
}
