/*
 * Loads a list of user binders, sorts it and pushes it to the view. setTarget picks the source: a
 * UserBase gets a shared-binder fetcher, and a TeamGroup gets a TeamManager. setData registers
 * this object with a binder interactor, and each add, update or remove event reloads the whole
 * list from the active source. attachView triggers the first load, so the target must be set
 * before it. cleanup releases every loader.
 */
package app.evmetro;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.TeamGroup;

import app.callback.Callback;
import app.callback.SharedBinderFetcher;
import app.callback.SharedBinderInteractor;
import app.callback.BinderService2;
import app.callback.TeamManager;
import app.callback.UserBinderInteractor;
import app.callback.UserBinderInteractorImpl;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ConversationsPresenterImpl implements EvmeTroPresenter, UserBinderInteractor.UserBinderListener {

    private static final String TAG = "w";
    /**
     * Set only when the target is a UserBase. When it is non-null, loadBinders uses it in
     * preference to the team source.
     */
    private SharedBinderInteractor userLoader;
    private UserBase user;
    private TeamGroup team;
    /**
     * Set, together with team, when the target is a TeamGroup. loadBinders uses it only while
     * userLoader is null.
     */
    private BinderService2 teamLoader;
    private UserBinderInteractor binderLoader;

    private EvmeTroView view;

    @Override
    public void setData(Void aVoid) {
        binderLoader = new UserBinderInteractorImpl();
        binderLoader.addListener(ConversationsPresenterImpl.this);
        binderLoader.fetchAllUserBinders(true, null);
    }

    @Override
    public void attachView(EvmeTroView view) {
        this.view = view;
        // Loads at once, so without an earlier setTarget neither branch runs and the view receives
        // nothing.
        loadBinders();
    }

    public void loadBinders() {
        if (userLoader != null) {
            userLoader.fetchSharedBinders2(new Callback<List<UserBinder>>() {
                @Override
                public void onCompleted(List<UserBinder> binders) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        // On this path the list is sorted only when a view is attached. The list
                        // from the callback is sorted in place.
                        Collections.sort(binders, binderComparator);
                        view.showConversations(binders);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        // A null list reaches the adapter, which clears its source list, so the
                        // screen shows nothing.
                        view.showConversations(null);
                    }
                }
            });
        } else if (teamLoader != null && team != null) {
            teamLoader.loadBinders(team, new Callback<List<UserBinder>>() {
                @Override
                public void onCompleted(List<UserBinder> userBinders) {
                    Log.i(TAG, "onCompleted()");
                    // Unlike the shared-binder path, this path sorts the list even when no view is
                    // attached.
                    Collections.sort(userBinders, binderComparator);
                    if (view != null) {
                        view.showConversations(userBinders);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.showConversations(null);
                    }
                }
            });
        }
    }

    @Override
    public void cleanup() {
        // Each loader is cleaned up and nulled. After this, change events and loadBinders fetch
        // nothing until setTarget creates a loader again.
        if (userLoader != null) {
            userLoader.cleanup();
            userLoader = null;
        }
        if (binderLoader != null) {
            binderLoader.cleanup();
            binderLoader = null;
        }
        if (teamLoader != null) {
            teamLoader.cleanup();
            teamLoader = null;
        }
    }

    @Override
    public void setTarget(EntityBase target) {
        // Any other EntityBase subtype is ignored, and the loaders stay as they were.
        if (target instanceof UserBase) {
            user = (UserBase) target;
            userLoader = new SharedBinderFetcher();
            userLoader.setup(LoggerProvider.getInstance(), user);
        } else if (target instanceof TeamGroup) {
            team = (TeamGroup) target;
            teamLoader = new TeamManager();
        }
    }

    /**
     * Ranks binders in this order: conversations, relations with a non-zero social type, relations
     * with social type zero, then the rest. Within a rank, binders compare by lastFeedTimestamp in
     * reverse. Example: for two conversations stamped 100 and 200, Long.compare(200, 100) returns
     * 1, so the one stamped 200 sorts first.
     */
    private static int compareBinders(UserBinder binder, UserBinder binder2) {

        if (binder.isConversation() && binder2.isConversation()) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder.getLastFeedTimestamp());
        }
        // Conversation on the top
        if (binder.isConversation() && !binder2.isConversation()) {
            return -1;
        }
        if (!binder.isConversation() && binder2.isConversation()) {
            return 1;
        }

        if (binder.isRelation() && binder.getSocialType() != 0 && binder2.isRelation() && binder2.getSocialType() != 0) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder.getLastFeedTimestamp());
        }

        // Relations with a social type come next
        if (binder.isRelation() && binder.getSocialType() != 0 && (!binder2.isRelation() || (binder2.isRelation() && binder2.getSocialType() == 0))) {
            return -1;
        }
        if (binder2.isRelation() && binder2.getSocialType() != 0 && (!binder.isRelation() || binder.getSocialType() == 0)) {
            return 1;
        }

        if (binder.isRelation() && binder.getSocialType() == 0 && binder2.isRelation() && binder2.getSocialType() == 0) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder.getLastFeedTimestamp());
        }

        // Relation before non-relations
        if (binder.isRelation() && binder.getSocialType() == 0 && !binder2.isRelation()) {
            return -1;
        }
        if (binder2.isRelation() && binder2.getSocialType() == 0 && !binder.isRelation()) {
            return 1;
        }

        if (!binder.isConversation() && !binder.isRelation() && !binder2.isConversation() && !binder2.isRelation()) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder.getLastFeedTimestamp());
        }

        return 0;
    }

    /**
     * Orders conversations first, then relations, then the rest; within the same kind the most recent binder comes first.
     */
    Comparator<UserBinder> binderComparator = ConversationsPresenterImpl::compareBinders;

    @Override
    public void onUserBindersAdded(final List<UserBinder> binders) {
        loadBinders();
    }

    @Override
    public void onUserBindersUpdated(final List<UserBinder> binders) {
        loadBinders();
    }

    @Override
    public void onUserBindersRemoved(final List<UserBinder> binders) {
        loadBinders();
    }

    @Override
    public void detachView() {
        // Only drops the view. The loaders keep running, and their callbacks skip the view while
        // it is null.
        view = null;
    }
}
