/*
 * Maintains the set of collaborator contacts. These are contacts from the contact source that have
 * no entry in the relation source and are visible because either the current user or the contact
 * is internal. Both sources are watched: contact events are filtered through that eligibility
 * rule, a new relation drops its contact from the set, and a removed relation brings an eligible
 * contact back. Every resulting change is forwarded to this cache's own listeners as created,
 * updated or deleted batches. Loading happens in the constructor, and close detaches everything.
 */
package app.board;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import app.callback.SessionManager2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;
import app.board.helpers.CollectionUtils;
import app.binder.model.ItemEntity;
import app.binder.model.UserRelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class ContactCache {

    private static final String TAG = "d";

    /**
     * Collaborators keyed by contact id; lookups by user id go through the contact source first.
     */
    private final HashMap<String, ItemEntity> contactsById = new HashMap<>();
    private final RelationCache relationsSource;
    private final ContactCache2 contactsSource;
    private final ArraySet<SnapshotListener<ItemEntity>> listeners = new ArraySet<>();

    /**
     * True from the end of loadContacts until close, and it gates the snapshot sent to new
     * listeners.
     */
    private boolean initialized = false;

    private final SnapshotListener<ItemEntity> contactListener = new SnapshotListener<ItemEntity>() {
        // Full snapshots are ignored; the initial set comes from loadContacts.
        @Override
        public void onSnapshot(final Collection<ItemEntity> items) {
        }

        @Override
        public void onCreated2(final Collection<ItemEntity> added) {
            final List<ItemEntity> creations = new ArrayList<>(added.size());

            // Search for contacts that match our criteria and add them to the list.
            for (final ItemEntity contact : added) {
                // Ineligible contacts are dropped silently. An eligible contact whose id is
                // already stored overwrites the entry and is still reported as created.
                if (isCollaboratorEligible(contact)) {
                    contactsById.put(contact.getId(), contact);
                    creations.add(contact);
                }
            }
            Log.d(TAG, "Contacts created, collaborators created={}", CollectionUtils.toLogString(creations));
            notifyContactsAdded(creations);
        }

        @Override
        public void onUpdated2(final Collection<ItemEntity> updated) {
            final List<ItemEntity> creations = new ArrayList<>(updated.size());
            final List<ItemEntity> updates = new ArrayList<>(updated.size());
            final List<ItemEntity> deletions = new ArrayList<>(updated.size());

            for (final ItemEntity contact : updated) {
                // There are four cases. A held, eligible contact is reported as updated; a held
                // contact that is no longer eligible is removed and reported as deleted; a newly
                // eligible one is stored and reported as created; any other contact is ignored.
                final boolean isEligible = isCollaboratorEligible(contact);
                final boolean hasContact = hasContactFor(contact);
                if (hasContact) {
                    if (isEligible) {
                        updates.add(contact);
                    } else {
                        contactsById.remove(contact.getId());
                        deletions.add(contact);
                    }
                } else if (isEligible) {
                    contactsById.put(contact.getId(), contact);
                    creations.add(contact);
                }
            }

            Log.d(TAG, "Contacts updated, collaborators created={}, updated={}, deleted={}",
                    CollectionUtils.toLogString(creations), CollectionUtils.toLogString(updates),
                    CollectionUtils.toLogString(deletions));
            // Created, updated and deleted batches go out in that order, and each is skipped when
            // empty.
            notifyContactsAdded(creations);
            notifyContactsUpdated(updates);
            notifyContactsDeleted(deletions);
        }

        @Override
        public void onDeleted2(final Collection<ItemEntity> deleted) {
            final List<ItemEntity> deletions = new ArrayList<>(deleted.size());

            // Contacts deleted. Search for the contacts in the collaborator list and delete
            // them as well.
            for (final EntityBase contact : deleted) {
                // Only contacts that were collaborators are reported, so deleting a
                // non-collaborator contact sends nothing.
                final ItemEntity collaborator = contactsById.remove(contact.getId());
                if (collaborator != null) {
                    deletions.add(collaborator);
                }
            }

            Log.d(TAG, "Contacts deleted, collaborators deleted={}", CollectionUtils.toLogString(deletions));
            notifyContactsDeleted(deletions);
        }
    };

    private final SnapshotListener<UserRelation> relationListener = new SnapshotListener<UserRelation>() {
        @Override
        public void onSnapshot(final Collection<UserRelation> items) {
        }

        @Override
        public void onCreated2(final Collection<UserRelation> added) {
            // A user who gains a relation stops being a collaborator.
            final List<ItemEntity> deletions = new ArrayList<>(added.size());

            // Search for the relation users in the collaborator list and delete them if exists.
            for (final UserBase userRelation : added) {
                // The relation's user id is mapped to a contact through the contact source; users
                // without a contact there are skipped.
                final ItemEntity contact = contactsSource.findByUserId(userRelation.getUserId());
                if (contact != null) {
                    final ItemEntity collaborator = contactsById.remove(contact.getId());
                    if (collaborator != null) {
                        // Reports the contact-source object for each collaborator removed.
                        deletions.add(contact);
                    }
                }
            }
            Log.d(TAG, "Relations created, collaborators deleted={}", CollectionUtils.toLogString(deletions));
            notifyContactsDeleted(deletions);
        }

        @Override
        public void onUpdated2(final Collection<UserRelation> updated) {
        }

        @Override
        public void onDeleted2(final Collection<UserRelation> deleted) {
            final List<ItemEntity> creations = new ArrayList<>(deleted.size());

            // Search for the relation users in the contact list and add them if eligible.
            for (final UserBase userRelation : deleted) {
                final ItemEntity contact = contactsSource.findByUserId(userRelation.getUserId());
                // Eligibility is checked again against the relation source, and a contact already
                // stored is not reported twice.
                if (contact != null && isCollaboratorEligible(contact)) {
                    if (!contactsById.containsKey(contact.getId())) {
                        contactsById.put(contact.getId(), contact);
                        creations.add(contact);
                    }
                }
            }
            Log.d(TAG, "Relations deleted, collaborators created={}", CollectionUtils.toLogString(creations));
            notifyContactsAdded(creations);
        }
    };

    ContactCache(@NonNull final RelationCache relationCache, @NonNull final ContactCache2 contactsSource) {
        this.contactsSource = contactsSource;
        this.relationsSource = relationCache;
        // The cache is filled before the constructor returns.
        loadContacts();
    }

    private void notifyContactsAdded(final Collection<ItemEntity> contacts) {
        if (CollectionUtils.isEmpty(contacts)) {
            return;
        }
        // Iterates over a copy so a listener may unregister during the callback, and hands each
        // listener its own copy of the batch.
        for (final SnapshotListener<ItemEntity> listener : new ArrayList<>(listeners)) {
            listener.onCreated2(new ArrayList<>(contacts));
        }
    }

    private void notifyContactsDeleted(final Collection<ItemEntity> contacts) {
        if (CollectionUtils.isEmpty(contacts)) {
            return;
        }
        for (final SnapshotListener<ItemEntity> listener : new ArrayList<>(listeners)) {
            listener.onDeleted2(new ArrayList<>(contacts));
        }
    }

    private void notifyContactsUpdated(final Collection<ItemEntity> contacts) {
        if (CollectionUtils.isEmpty(contacts)) {
            return;
        }
        for (final SnapshotListener<ItemEntity> listener : new ArrayList<>(listeners)) {
            listener.onUpdated2(new ArrayList<>(contacts));
        }
    }

    private boolean isCollaboratorEligible(@NonNull final ItemEntity contact) {
        // Any relation for the contact's user id excludes the contact. Otherwise, for example, an
        // external current user sees only internal contacts, while an internal current user sees
        // every contact.
        final EntityBase relation = relationsSource.findByUserId(contact.getUserId());
        if (relation != null) {
            return false;
        }
        return SessionManager2.getInstance().getBinderInfo().isInternalUser() || contact.isInternalUser();
    }

    private void loadContacts() {
        // First attach listeners.
        contactsSource.addListener(contactListener);
        relationsSource.addListener(relationListener);

        // Because the snapshot is read after the listeners are attached, changes made in between
        // reach the listeners rather than being lost.
        final Collection<ItemEntity> tempSnapshot = contactsSource.snapshot();
        relationsSource.getSnapshot();

        for (final ItemEntity contact : tempSnapshot) {
            if (isCollaboratorEligible(contact)) {
                contactsById.put(contact.getId(), contact);
            }
        }

        // Set only after the map is filled, so addListener does not send a partial snapshot.
        initialized = true;
    }

    /** Perform any desired cleanup task in this cache. */
    void close() {
        relationsSource.removeListener(relationListener);
        contactsSource.removeListener(contactListener);
        // Also clears the contact source itself, not only this cache's map.
        contactsSource.clear();
        contactsById.clear();
        // After close, new listeners get no snapshot, since only loadContacts, run by the
        // constructor, sets initialized.
        listeners.clear();
        initialized = false;
    }

    /**
     * Return the contact that matches the given userId, if it exists
     * @param userId id to be used to look up the contact.
     * @return the Contact that matches userId in this cache. <code>null</code>
     * if the userId doesn't have a matching contact.
     */
    @Nullable
    ItemEntity findContact(@NonNull final String userId) {
        // Two steps: the contact source maps the user id to a contact, then the map confirms by
        // contact id that the contact is a collaborator.
        final EntityBase contact = contactsSource.findByUserId(userId);
        return contact == null ? null : contactsById.get(contact.getId());
    }

    void addListener(@Nullable final SnapshotListener<ItemEntity> listener) {
        if (listener == null) return;
        // A null or already registered listener is ignored, so no listener gets a second snapshot.
        if (!listeners.add(listener)) return;

        // The current snapshot is only delivered once initialized.
        if (initialized) {
            listener.onSnapshot(new ArrayList<>(contactsById.values()));
        }
    }

    /**
     * Utility function to determine if this cache has an entry for the specified user object.
     *
     * @param user User to be checked
     * @return true if the cache has an entry for the specified user.
     */
    boolean hasContactFor(@NonNull final UserBase user) {
        // True only for collaborators, not for every contact the source knows.
        return findContact(user.getUserId()) != null;
    }

    List<ItemEntity> getContacts() {

        // Returns a copy, so changing it leaves the cache untouched.
        final List<ItemEntity> list = new ArrayList<>(contactsById.values());
        return list;
    }

    void removeListener(@Nullable final SnapshotListener<ItemEntity> listener) {
        listeners.remove(listener);
    }

}
