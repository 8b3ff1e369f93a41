/*
 * Holds open and closed binder lists for the search list view, filling them from a
 * UserBinderListSync loader and keeping them current through its created, updated and deleted
 * callbacks. setData must run first to create the loader and register this presenter as its
 * listener, and attachView then loads the data and shows it. Only refresh rebuilds the lists from
 * scratch; the callbacks edit them in place. After any change, the list for the current tag and
 * both sizes are pushed to the view if one is attached.
 */
package app.sr;

import com.belrazo.binder.model.entity.UserBinder;

import app.board.ChangeListener;
import app.board.UserBinderListSync;
import app.binder.client.LoggerProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchListPresenterImpl implements SrPresenter, ChangeListener<UserBinder> {

    private SrView view;
    private UserBinderListSync loader;
    /**
     * Tag of the selected tab; any value other than the open tag selects the closed list.
     */
    private String currentTag = "sr_status_open_tag";

    /**
     * These list objects themselves are passed to the view on every update, not copies of them.
     */
    private List<UserBinder> openBinders = new ArrayList<>();
    private List<UserBinder> closedBinders = new ArrayList<>();

    // Status 10/20 counts as open, 30/40 as closed; anything else is ignored
    private void classify(UserBinder userBinder) {
        if (userBinder.getAcdSrStatus() == 10L ||
                userBinder.getAcdSrStatus() == 20L) {
            openBinders.add(userBinder);
        } else if (userBinder.getAcdSrStatus() == 30L ||
                userBinder.getAcdSrStatus() == 40L) {
            closedBinders.add(userBinder);
        }
    }

    private void refresh() {
        if (loader != null) {
            List<UserBinder> binders = loader.retrieve();
            // Both lists are cleared before reclassifying, so repeated refreshes don't duplicate
            // entries. A null result leaves both lists empty, and the view gets zero counts.
            openBinders.clear();
            closedBinders.clear();
            if (binders != null) {
                for (UserBinder userBinder : binders) {
                    classify(userBinder);
                }
            }
            if (view != null) {
                List<UserBinder> show;
                if (currentTag.equals("sr_status_open_tag")) {
                    show = openBinders;
                } else {
                    show = closedBinders;
                }
                view.showUserBinders(show, openBinders.size(), closedBinders.size());
            }

        }
    }

    @Override
    public void attachView(SrView view) {
        this.view = view;
        refresh();
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void showError(String tag) {
        // Only switches which list is shown; nothing is reloaded from the loader.
        currentTag = tag;
        if (view != null) {
            List<UserBinder> show;
            if (currentTag.equals("sr_status_open_tag")) {
                show = openBinders;
            } else {
                show = closedBinders;
            }
            view.showUserBinders(show, openBinders.size(), closedBinders.size());
        }
    }

    @Override
    public void onCreated2(Collection<UserBinder> collection) {
        // New binders are classified and appended without checking for entries already present.
        for (UserBinder userBinder : collection) {
            classify(userBinder);
        }
        if (view != null) {
            List<UserBinder> show;
            if (currentTag.equals("sr_status_open_tag")) {
                show = openBinders;
            } else {
                show = closedBinders;
            }
            view.showUserBinders(show, openBinders.size(), closedBinders.size());
        }
    }

    @Override
    public void onUpdated2(Collection<UserBinder> collection) {
        for (UserBinder userBinder : collection) {
            // Removing the old entry before reclassifying moves a binder between lists when its
            // status changes, and a binder whose new status is neither open nor closed ends up in
            // no list. Matching uses UserBinder equality through List.contains and remove.
            if (openBinders.contains(userBinder)) {
                openBinders.remove(userBinder);
            } else if (closedBinders.contains(userBinder)) {
                closedBinders.remove(userBinder);
            }
            classify(userBinder);
        }
        if (view != null) {
            List<UserBinder> show;
            if (currentTag.equals("sr_status_open_tag")) {
                show = openBinders;
            } else {
                show = closedBinders;
            }
            view.showUserBinders(show, openBinders.size(), closedBinders.size());
        }
    }

    @Override
    public void onDeleted2(Collection<UserBinder> collection) {
        for (UserBinder userBinder : collection) {
            // Only the first equal entry is removed from whichever list holds it, and binders
            // found in neither list are skipped.
            if (openBinders.contains(userBinder)) {
                openBinders.remove(userBinder);
            } else if (closedBinders.contains(userBinder)) {
                closedBinders.remove(userBinder);
            }
        }
        if (view != null) {
            List<UserBinder> show;
            if (currentTag.equals("sr_status_open_tag")) {
                show = openBinders;
            } else {
                show = closedBinders;
            }
            view.showUserBinders(show, openBinders.size(), closedBinders.size());
        }
    }

    @Override
    public void setData(Void arg0) {
        // Each call makes a new loader, and registering as its listener is what routes the
        // created, updated and deleted callbacks to this presenter.
        loader = new UserBinderListSync(LoggerProvider.getInstance());
        loader.addListener(this);
    }

    @Override
    public void detachView() {
        // After detaching, callbacks still update the lists but push nothing; the next attachView
        // reloads everything through refresh.
        view = null;
    }
}
