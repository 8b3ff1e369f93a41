/*
 * Feeds a ConversationListView from a MeetCache of binder entities, linking each entity to the org
 * manager's user binder with the same binder id. setData must run first, because it creates the
 * cache and registers for org-manager changes. attachView then shows the whole linked list, and
 * cache change events pass created, updated and deleted entities on to the view. cleanup releases
 * the cache and unregisters; detachView only drops the view, so later events reach no view.
 */
package app.binders;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.BaseRepo;

import java.util.Collection;
import java.util.List;

import app.binder.model.BinderEntity;
import app.board.ChangeListener;
import app.board.SessionManager;
import app.util.UrlUtils;

public class ConversationListPresenterImpl implements ConversationListPresenter, BaseRepo.OnRepoChangedListener<BinderEntity> {

    private ConversationListView view;
    private MeetCache meetCache;
    /**
     * Updates and deletions of user binders only tell the view to refresh, passing null. Creations
     * re-link and re-show the whole list, since a new user binder may match an existing entity.
     */
    ChangeListener<UserBinder> binderListener = new ChangeListener<UserBinder>() {
        @Override
        public void onUpdated2(Collection<UserBinder> users) {
            if (view != null) {
                view.onItemsUpdated(null);
            }
        }

        @Override
        public void onDeleted2(Collection<UserBinder> users) {
            if (view != null) {
                view.onItemsUpdated(null);
            }
        }

        @Override
        public void onCreated2(Collection<UserBinder> users) {
            bindItems();
        }
    };

    private void bindItems() {
        // Before setData there is no cache, so an early attachView shows nothing.
        if (meetCache == null) {
            return;
        }
        List<UserBinder> userBinders = SessionManager.getInstance().getOrgManager().retrieve();
        List<BinderEntity> binderEntities = meetCache.getList();
        // Link the user binder to binder entity
        if (userBinders != null && binderEntities.size() > 0) {
            for (UserBinder userBinder : userBinders) {
                for (BinderEntity entity : binderEntities) {
                    if (UrlUtils.equalsNullSafe(userBinder.getBinderId(), entity.getBinderId())) {
                        entity.setUserBinder(userBinder);
                    }
                }
            }
        }
        if (view != null) {
            view.showItems(binderEntities);
        }
    }

    @Override
    public void setData(Void data) {
        meetCache = new MeetCache();
        meetCache.setOnChangedListener(this);
        SessionManager.getInstance().getOrgManager().addListener(binderListener);
    }

    @Override
    public void attachView(ConversationListView view) {
        this.view = view;
        bindItems();
    }

    @Override
    public void cleanup() {
        if (meetCache != null) {
            meetCache.cleanup();
        }
        SessionManager.getInstance().getOrgManager().removeListener(binderListener);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onCreated(List<BinderEntity> list) {
        // Links only the newly created entities; existing ones keep their current links.
        List<UserBinder> userBinders = SessionManager.getInstance().getOrgManager().retrieve();
        // Link the user binder to each newly created binder entity
        if (userBinders != null && list != null) {
            for (UserBinder userBinder : userBinders) {
                for (BinderEntity entity : list) {
                    if (UrlUtils.equalsNullSafe(userBinder.getBinderId(), entity.getBinderId())) {
                        entity.setUserBinder(userBinder);
                    }
                }
            }
        }
        if (view != null) {
            view.onItemsCreated(list);
        }
    }

    @Override
    public void onDeleted(List<BinderEntity> list) {
        if (view != null) {
            view.onItemsDeleted(list);
        }
    }

    @Override
    public void onUpdated(List<BinderEntity> list) {
        if (view != null) {
            view.onItemsUpdated(list);
        }
    }
}
