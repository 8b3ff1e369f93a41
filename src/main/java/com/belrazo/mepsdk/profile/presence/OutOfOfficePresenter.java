/*
 * Keeps a local copy of the presence templates from PresenceManager, synced by a templates
 * listener that the constructor registers and cleanup removes. getMembers returns the two built-in
 * messages, then the templates whose isBadRequest() is true. addMember removes one template and
 * uploads the rest, updateMember sets the user's own presence for a time range, refresh resets it,
 * and filterByName looks up a user. The attached ChatDetailsView receives progress, refresh, close
 * and error calls, each guarded against a detached view.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.util.Log;

import app.binder.model.GroupMember;

import app.callback.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.board.PresenceManager;
import app.board.SearchManager;
import app.board.SessionManager;

import app.evmetro.ChatDetailsView;
import app.evmetro.ContactsPresenter;

/**
 * Presenter for out-of-office messages: the built-in ones plus the saved templates.
 */
class OutOfOfficePresenter implements ContactsPresenter {
    private static final String TAG = "d";

    // built-in out-of-office messages, always listed first
    private final PresenceMessage[] defaultStatuses = new PresenceMessage[]{
        PresenceMessage.createDefault(0),
        PresenceMessage.createDefault(1)
    };

    private final PresenceManager store;
    private final CurrentUser user;
    private SearchManager service;

    private ChatDetailsView view;
    /**
     * Shared with the listener, which replaces its contents on every change, and with addMember,
     * which edits it in place before uploading.
     */
    private List<PresenceManager.PresenceTemplate> statuses = new ArrayList<>();

    OutOfOfficePresenter(CurrentUser user) {
        this.user = user;
        store = SessionManager.getInstance().getPresenceManager();
        store.addTemplatesListener(statusListener);
        statuses.addAll(store.getTemplates());
        service = SessionManager.getInstance().getPageManager();
    }

    @Override
    public List<PresenceMessage> getMembers() {
        // Sized for the case where every template passes the filter.
        List<PresenceMessage> list = new ArrayList<>(defaultStatuses.length + statuses.size());
        list.addAll(Arrays.asList(defaultStatuses));
        for (PresenceManager.PresenceTemplate status : statuses) {
            // Only templates with isBadRequest() true are listed here; PresenceStatusPresenter
            // lists the rest.
            if (status.isBadRequest()) {
                list.add(PresenceMessage.fromServer(status));
            }
        }
        return list;
    }

    @Override
    public void updateMember(long start, long end, PresenceMessage message, String groupId) {
        if (view != null) {
            view.showProgress();
        }
        // Sends message.index and the content, not the title. The shared callback closes the view
        // on success.
        store.updateSelfPresence(start, end, message.index, message.content, groupId, callback);
    }

    @Override
    public void refresh() {
        if (view != null) {
            view.showProgress();
        }
        // Uses the same callback as updateMember, so a successful reset also closes the view.
        store.resetSelfPresence(callback);
    }

    @Override
    public void addMember(final PresenceMessage message) {
        // Removes only the first template that matches, then uploads the whole remaining list. If
        // nothing matches, the unchanged list is still sent. The local list changes before the
        // server replies, and onError puts the removed template back.
        PresenceManager.PresenceTemplate removed = null;
        // Counts the templates passed before the match. With no match it ends equal to the list
        // size, and removed stays null.
        int removedIndex = 0;
        for (Iterator<PresenceManager.PresenceTemplate> iterator = statuses.iterator(); iterator.hasNext();) {
            PresenceManager.PresenceTemplate status = iterator.next();
            if (message.matches(status)) {
                iterator.remove();
                removed = status;
                break;
            }
            removedIndex++;
        }
        final PresenceManager.PresenceTemplate removedStatus = removed;
        final int removedAt = removedIndex;
        if (view != null) {
            view.showProgress();
        }
        store.updateTemplates(statuses, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                    view.refreshStatuses();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "delete OOO message(title={}, content={}) failed, code={}, msg={}",
                    message.title, message.content, code, msg);
                // Reinserts only if the listener has not already restored the template. The index
                // is clamped because the list may have shrunk in the meantime: with removedAt 3
                // and two entries left, the template goes in at 2, the end.
                if (removedStatus != null && !statuses.contains(removedStatus)) {
                    statuses.add(Math.min(removedAt, statuses.size()), removedStatus);
                }
                if (view != null) {
                    view.hideProgress();
                    view.refreshStatuses();
                    view.setCount(code);
                }
            }
        });
    }

    @Override
    public void attachView(ChatDetailsView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void filterByName(String name) {
        // A failed lookup reports null to the view rather than an error code.
        service.loadUser(name, new Callback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember member) {
                if (view != null) {
                    view.showUser(member);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (view != null) {
                    view.showUser(null);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Must be called once the presenter is finished, or the registration made in the
        // constructor keeps this presenter attached to the store.
        store.removeTemplatesListener(statusListener);
    }

    private final PresenceManager.TemplatesListener statusListener = new PresenceManager.TemplatesListener() {
        @Override
        public void onTemplatesChanged(List<PresenceManager.PresenceTemplate> statuses) {
            OutOfOfficePresenter.this.statuses.clear();
            OutOfOfficePresenter.this.statuses.addAll(statuses);
            if (view != null) {
                view.refreshStatuses();
            }
        }
    };

    /**
     * Shared by updateMember and refresh. Success hides progress and closes the view; failure
     * hides progress and passes the code to setCount.
     */
    private final Callback<Void> callback = new Callback<Void>() {
        @Override
        public void onCompleted(Void aVoid) {
            if (view != null) {
                view.hideProgress();
                view.close();
            }
        }

        @Override
        public void onError(int code, String msg) {
            if (view != null) {
                view.hideProgress();
                view.setCount(code);
            }
        }
    };
}
