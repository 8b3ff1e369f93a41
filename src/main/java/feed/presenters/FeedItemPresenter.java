/*
 * Fills one feed item view from a GeneralFeedData and fetches its icon. setData must run before
 * attachView, which reads the feed and pushes every text field into the view at once. The icon's
 * resource name is cut from the image path. Board feeds resolve it through the binder resource
 * download and group feeds through the profile interactor. Results reach the view only while it is
 * attached.
 */
package feed.presenters;

import android.text.TextUtils;

import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import app.util.BinderUtil2;

public class FeedItemPresenter implements Presenter<FeedItemView, GeneralFeedData> {
    private FeedItemView view;
    private GeneralFeedData feed;

    /**
     * Feeds that are neither board feeds with a non-empty primary key nor group feeds get no icon,
     * and errors leave the icon unset.
     */
    private void loadIcon(String path) {
        Callback<String> urlCallback = new Callback<String>() {
            @Override
            public void onCompleted(String url) {
                if (view != null) {
                    view.setIconPath(url);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        };

        if (GeneralFeedData.isBoardFeed(feed) && !TextUtils.isEmpty(feed.getPrimaryKey())) {
            Log.d("Presenter", "loadIcon: board resource");
            String binderId = feed.getPrimaryKey();
            BinderUtil2.downloadBinderResource(binderId, path, urlCallback);
        } else if (GeneralFeedData.isGroupFeed(feed)) {
            Log.d("Presenter", "loadIcon: group resource");
            ProfileInteractorImpl.getInstance().fetchNameFor(path, new Callback<String>() {
                @Override
                public void onCompleted(String s) {
                    if (view != null) {
                        view.setIconPath(s);
                    }
                }

                @Override
                public void onError(int i, String s) {
                }
            });
        }
    }

    @Override
    public void attachView(FeedItemView view) {
        this.view = view;
        view.setTitle(feed.getName());
        view.setSubtitle(null);

        view.setDetails(feed.getItems(), feed.getDescription());
        view.setCreatedTime(feed.getCreatedTime());
        view.setSubtitle(feed.getTargetUrl());
        view.setDescription(feed.getExtraData());
        view.setFooter(feed.getSubtitle());

        String path = feed.getImage();
        if (!TextUtils.isEmpty(path)) {
            // For "a/b/icon.png?x=1", stop is 3, start 4 and end 12, giving "icon.png". Without a
            // "?", everything after the last slash is used. A path with no slash fails stop >= 0
            // and loads nothing.
            int stop = path.lastIndexOf("/");
            int start = stop + 1;
            // The resource name is the last path segment without its query string
            int end = path.indexOf("?", start);
            if (stop >= 0 && stop < path.length()) {
                if (end != -1) {
                    String resName = path.substring(start, end);
                    loadIcon(resName);
                } else {
                    String resName = path.substring(start);
                    loadIcon(resName);
                }
            }
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void detachView() {
        // With the view cleared, icon callbacks that arrive later drop their result.
        this.view = null;
    }

    @Override
    public void setData(GeneralFeedData feed) {
        this.feed = feed;
    }
}
