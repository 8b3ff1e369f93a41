/*
 * Filters user binders from UserBinderInteractorImpl down to projects, keeps them in
 * selectedBinders and passes them to a UserBinderListView. setData creates the interactor and
 * subscribes. attachView then requests all binders and shows the projects when the callback
 * completes. The listener callbacks keep selectedBinders and the view in step, and cleanup
 * releases the interactor.
 */
package app.binders;

import com.belrazo.binder.model.entity.UserBinder;

import app.callback.Callback;
import app.callback.UserBinderInteractor;
import app.callback.UserBinderInteractorImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserBinderListPresenterImpl implements UserBinderListPresenter, UserBinderInteractor.UserBinderListener {

    private UserBinderListView view;
    /**
     * The project binders currently shown. This same list object is what showBinders receives.
     */
    private List<UserBinder> selectedBinders = new ArrayList<>();
    private UserBinderInteractor interactor;

    private void showEnabledBinders(List<UserBinder> binders) {
        // An empty result leaves the selection and the view unchanged, so no empty list is shown
        // from here.
        if (binders == null || binders.isEmpty()) {
            return;
        }

        selectedBinders.clear();
        for (UserBinder binder : binders) {
            if (binder.isProject()) {
                selectedBinders.add(binder);
            }
        }

        if (view != null) {
            view.showBinders(selectedBinders);
        }
    }

    @Override
    public void setData(Void data) {
        interactor = new UserBinderInteractorImpl();
        interactor.addListener(this);
    }

    @Override
    public void attachView(UserBinderListView view) {
        this.view = view;
        interactor.fetchAllUserBinders(true, new Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                List<UserBinder> listBinders = new ArrayList<>(binders);
                showEnabledBinders(listBinders);
            }

            // Errors are ignored and the view keeps whatever it already shows.
            @Override
            public void onError(int errorCode, String message) {
                // Do nothing
            }
        });
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onUserBindersAdded(List<UserBinder> binders) {
        // Only projects are kept, with no duplicate check against selectedBinders.
        List<UserBinder> list = new ArrayList<>();
        for (UserBinder binder : binders) {
            if (binder.isProject()) {
                list.add(binder);
                selectedBinders.add(binder);
            }
        }
        if (view != null) {
            view.onBindersAdded(list);
        }
    }

    @Override
    public void onUserBindersUpdated(List<UserBinder> binders) {
        List<UserBinder> list = new ArrayList<>();
        for (UserBinder binder : binders) {
            // Projects not yet selected are treated as additions. If there are any, the view gets
            // only those as added and no update call. Otherwise it gets the full incoming list as
            // updated. Example: [A already selected, B new] gives onBindersAdded([B]).
            if (binder.isProject() && !selectedBinders.contains(binder)) {
                selectedBinders.add(binder);
                list.add(binder);
            }
        }
        if (view != null) {
            if (!list.isEmpty()) {
                view.onBindersAdded(list);
            } else {
                view.onBindersUpdated(binders);
            }
        }

    }

    @Override
    public void onUserBindersRemoved(List<UserBinder> binders) {
        // Projects leave the selection, but the view receives the full list, non-projects
        // included.
        for (UserBinder binder : binders) {
            if (binder.isProject()) {
                selectedBinders.remove(binder);
            }
        }
        if (view != null) {
            view.onBindersRemoved(binders);
        }
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }
}
