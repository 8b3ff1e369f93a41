/*
 * Loads the current user and, when presence is available, the user's presence, and pushes both to
 * an attached ClientDetailView. User-change events, registered by setData, and self-presence
 * changes, registered in attachView, re-render only while a view is attached. detachView only
 * clears the view reference, so events are dropped until cleanup unregisters both listeners; the
 * fragment calls setData, attachView, detachView and cleanup in that order.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.model.entity.CurrentUser;
import config.AppConfig;
import com.belrazo.mepsdk.R;

import app.board.PresenceManager;
import app.board.SessionManager;

import app.callback.BinderController;
import app.callback.Callback;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;

import app.config2.ConfigManager;

import app.core.ClientDetailPresenter;
import app.core.ClientDetailView;

final class ProfilePresenter implements ClientDetailPresenter {

    /**
     * The ProfileInteractorImpl singleton, used as the source of the current user and of
     * user-change events.
     */
    private final BinderController userCache = ProfileInteractorImpl.getInstance();
    private final PresenceManager presenceManager;

    private ClientDetailView view;

    public ProfilePresenter() {
        // Taken from the session once, when the presenter is built.
        presenceManager = SessionManager.getInstance().getPresenceManager();
    }

    @Override
    public void attachView(ClientDetailView view) {
        this.view = view;
        // The user is read at once and shown before any presence arrives.
        final CurrentUser user = userCache.getBinderInfo();
        if (this.view != null) {
            this.view.showUser(user);
        }
        if (AppConfig.isPresenceAvailable()) {
            // The result may arrive after detachView, hence the second view check; it shows the
            // user captured at attach time, and errors leave the presence views unchanged.
            presenceManager.queryUserPresence(user, new Callback<PresenceInteractor.PresenceData>() {
                @Override
                public void onCompleted(PresenceInteractor.PresenceData data) {
                    if (ProfilePresenter.this.view != null) {
                        ProfilePresenter.this.view.showPresence(data, user);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
            // Only added when presence is available; cleanup removes it.
            presenceManager.addSelfPresenceListener(presenceListener);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        // Unregisters both listeners; after this, neither user nor presence changes reach the
        // presenter.
        userCache.removeEventListener(userListener);
        presenceManager.removeSelfPresenceListener(presenceListener);
    }

    @Override
    public void setData(Void data) {
        userCache.addEventListener(userListener);
    }

    @Override
    public boolean isClientActive() {
        // Both must hold: the chat manager allows creating tasks and the enable_todo flag is on.
        return SessionManager.getInstance().getChatManager().canCreateTasks()
                && ConfigManager.getInstance().isEnabled(R.bool.enable_todo);
    }

    /**
     * Overrides only two events; both re-read the user from the cache and show it if a view is
     * attached.
     */
    private final BinderController.NoOpEventListener userListener = new BinderController.NoOpEventListener() {

        @Override
        public void onRestored() {
            if (view != null) {
                view.showUser(userCache.getBinderInfo());
            }
        }

        // USER_LOCAL_UPDATED: the user's own changes (a new name after Edit profile) show at once.
        @Override
        public void onOwnerChanged() {
            onRestored();
        }
    };

    private final PresenceManager.SelfPresenceListener presenceListener = new PresenceManager.SelfPresenceListener() {
        @Override
        public void onSelfPresenceChanged(PresenceInteractor.PresenceData data) {
            // Pairs the new presence with a fresh read of the user.
            if (view != null) {
                view.showPresence(data, userCache.getBinderInfo());
            }
        }
    };
}
