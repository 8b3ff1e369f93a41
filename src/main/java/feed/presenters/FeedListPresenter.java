/*
 * Keeps a feed list view in step with the user's binders and their feeds. setData creates one
 * BinderListener and registers it for binder changes. attachView registers the same object for
 * feed changes, shows the cached binders and starts loading all feeds. detachView drops the view
 * and both registrations, so attaching again without another setData leaves binder changes
 * unobserved. Every view call checks for null because results and events can arrive after detach.
 */
package feed.presenters;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;
import com.belrazo.util.Log;

import app.board.ChangeListener;
import app.board.SessionManager;
import app.board.SubscriptionFeedLoader;
import app.callback.Callback;
import app.deeplink.GeneralFeedsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FeedListPresenter implements Presenter<FeedListView, Void> {
    private FeedListView view;
    private BinderListener listener;

    /**
     * The binder list is shown at once from the profile manager, while all feeds arrive later
     * through the callback; a failed load is only logged.
     */
    private void loadBinders() {
        List<UserBinder> binders = SessionManager.getInstance().getProfileManager().retrieve();
        if (view != null) {
            view.setBinders(binders);
        }

        GeneralFeedsUtil.loadAllFeeds(new Callback<List<GeneralFeedData>>() {
            @Override
            public void onCompleted(List<GeneralFeedData> generalFeedData) {
                if (view != null) {
                    view.showFeeds(generalFeedData);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("Presenter", "onError: errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void attachView(FeedListView view) {
        this.view = view;

        // The listener created in setData is registered here a second time, under its
        // feed-listener interface.
        SessionManager.getInstance().getProfileManager().addListener((SubscriptionFeedLoader.FeedListener) listener);

        loadBinders();
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void detachView() {
        this.view = null;
        SessionManager.getInstance().getProfileManager().removeListener((SubscriptionFeedLoader.FeedListener) listener);
        SessionManager.getInstance().getProfileManager().removeListener((ChangeListener<UserBinder>) listener);
    }

    @Override
    public void setData(Void param) {
        // setData has to run before attachView, which casts and registers this same listener.
        listener = new BinderListener();
        SessionManager.getInstance().getProfileManager().addListener((ChangeListener<UserBinder>) listener);
    }

    private class BinderListener implements ChangeListener<UserBinder>, SubscriptionFeedLoader.FeedListener {

        /**
         * New binders are added to the view first. Then each binder's feeds are loaded separately
         * and passed to setFeeds as they arrive.
         */
        @Override
        public void onCreated2(Collection<UserBinder> list) {
            if (view != null) {
                view.addBinders(list);
            }

            if (list != null) {
                for (UserBinder binder : list) {
                    GeneralFeedsUtil.loadFeedsForBinder(binder, new Callback<List<GeneralFeedData>>() {
                        @Override
                        public void onCompleted(List<GeneralFeedData> generalFeedData) {
                            if (view != null) {
                                view.setFeeds(generalFeedData);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                        }
                    });
                }
            }
        }

        @Override
        public void onFeedsAdded(List<BinderFeed> list) {
            if (view != null) {
                view.removeFeedsOf(list);
            }
        }

        @Override
        public void onFeedsUpdated(List<BinderFeed> list) {
            // Each BinderFeed can expand to several GeneralFeedData entries. Null or empty
            // expansions are skipped and the flattened list goes to the view in one call. A null
            // list does nothing.
            if (list != null) {
                List<GeneralFeedData> feedDataList = new ArrayList<>();
                for (BinderFeed item : list) {
                    List<GeneralFeedData> childs = GeneralFeedsUtil.toFeedData(item);
                    if (childs != null && !childs.isEmpty()) {
                        feedDataList.addAll(childs);
                    }
                }

                if (view != null) {
                    view.setFeeds(feedDataList);
                }
            }
        }

        @Override
        public void onFeedsRemoved(List<BinderFeed> list) {
            if (list != null) {
                List<GeneralFeedData> feedDataList = new ArrayList<>();
                for (BinderFeed item : list) {
                    List<GeneralFeedData> childs = GeneralFeedsUtil.toFeedData(item);
                    if (childs != null && !childs.isEmpty()) {
                        feedDataList.addAll(childs);
                    }
                }

                if (view != null) {
                    view.addFeeds(feedDataList);
                }
            }
        }

        @Override
        public void onDeleted2(Collection<UserBinder> list) {
            if (view != null) {
                view.removeBinders(list);
            }
        }

        /**
         * Binder updates are not passed on to the view.
         */
        @Override
        public void onUpdated2(Collection<UserBinder> list) {
        }
    }
}
